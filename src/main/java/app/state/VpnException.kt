/*
 * Defines VPN errors with numeric codes, plus two shared instances.
 */
package app.state

class VpnException(val code: Int, message: String) : Exception(message) {
    companion object {
        @JvmField val NO_PERMISSION = VpnException(1, "VPN permission is not granted")
        @JvmField val UNKNOWN_STATE = VpnException(2, "VPN service could not be started")
    }
}
