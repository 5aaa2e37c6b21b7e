/*
 * Pings each config's subscriptionId one after another, records whether it answered in the shared
 * results map keyed by remarks, then replies through ApplyResultsJob on the main thread.
 */
package app.ping

import android.util.Log
import app.vpn2.PingHelper
import app.vpn3.XrayVpnPlugin
import com.branoria.vpn_core_lib.setup.models.ServerConfig
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BatchPingJob(
    private val configs: ArrayList<ServerConfig>,
    private val results: ConcurrentHashMap<String, Boolean>,
    private val result: MethodChannel.Result,
) {

    suspend operator fun invoke() {
        for (element in configs) {
            val delay = PingHelper.measureDelay(
                XrayVpnPlugin
                    .flutterPluginBinding
                    .applicationContext, element.subscriptionId
            )
            Log.d("pings", "FOR ${element.remarks} result: $delay")
            // The key is remarks, so a later config with the same remarks overwrites the earlier
            // entry; a delay of -1 is stored as false.
            results[element.remarks] = delay.toInt() != -1
        }
        // The reply only runs after every config has been pinged.
        withContext(Dispatchers.Main) {
            ApplyResultsJob(results, result)()
        }
    }
}
