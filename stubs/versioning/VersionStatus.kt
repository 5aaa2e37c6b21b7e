// Stands in for Play services' dynamite module selection result: both versions and the choice
// (-1 local, 1 remote, 0 none).
package versioning

class VersionStatus {
    @JvmField
    var localVersion = 0

    @JvmField
    var remoteVersion = 0

    @JvmField
    var choice = 0
}
