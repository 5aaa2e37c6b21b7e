/*
 * Pings the server for a subscription when one is given, then hands the delay to ApplyPingJob on
 * the main thread.
 */
package app.ping

import app.vpn2.PingHelper
import app.vpn3.XrayVpnPlugin
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionPingJob(
    private val subscriptionId: String?,
    private val result: MethodChannel.Result,
) {

    suspend operator fun invoke() {
        // Stays -1 when subscriptionId is null, so ApplyPingJob gets the value an unreachable
        // server gives.
        var delay = -1L
        if (subscriptionId != null) {
            delay = PingHelper.measureDelay(
                XrayVpnPlugin
                    .flutterPluginBinding
                    .applicationContext, subscriptionId
            )
        }
        withContext(Dispatchers.Main) {
            ApplyPingJob(result, delay)()
        }
    }
}
