/*
 * Pings one server, stores whether it answered in the shared connection flag, then hands the flag
 * and the channel result to ApplyConnectionStateJob on the main thread.
 */
package app.ping

import android.util.Log
import app.vpn2.PingHelper
import app.vpn3.XrayVpnPlugin
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SinglePingJob(
    private val input: Any?,
    private val connection: Ref.BooleanRef,
    private val result: MethodChannel.Result,
) {

    suspend operator fun invoke() {
        // Input must be a String, and any other value, null included, makes the cast throw before
        // any ping.
        val delay = PingHelper.measureDelay(
            XrayVpnPlugin
                .flutterPluginBinding
                .applicationContext, input as String
        )
        Log.d("pings", "FOR $input result: $delay")
        // A delay of -1 marks an unreachable server.
        connection.element = delay.toInt() != -1
        // The flag is set before this switch, so the job reads the fresh value.
        withContext(Dispatchers.Main) {
            ApplyConnectionStateJob(result, connection)()
        }
    }
}
