// Stands in for Play services' dynamite module version policy and its version source.
package versions

import android.content.Context
import versioning.VersionStatus

interface VersionPolicy {
    fun computeVersionStatus(context: Context, key: String, source: VersionSource): VersionStatus
}

interface VersionSource {
    fun localVersion(context: Context, key: String): Int

    fun remoteVersion(context: Context, key: String, forceStaging: Boolean): Int
}
