/*
 * Passes the map to VpnControl.update, then runs ClearPingsJob on the main thread only after the
 * update returns.
 */
package app.ping

import app.vpn.VpnControl
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StorePingJob(
    private val map: HashMap<String, Any>,
    private val result: MethodChannel.Result,
) {

    suspend operator fun invoke() {
        VpnControl.update(map)
        withContext(Dispatchers.Main) {
            ClearPingsJob(result)()
        }
    }
}
