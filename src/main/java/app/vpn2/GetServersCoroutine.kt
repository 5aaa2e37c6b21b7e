package app.vpn2

import android.util.Log
import app.config.ServerConfigParser
import app.storage.SettingsStore
import com.branoria.vpn_core_lib.core.ServerFetchWorker
import com.tencent.mmkv.MMKV
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// Fetches this device's server links and subscription status from the backend and saves them.
class GetServersCoroutine(private val worker: ServerFetchWorker, completion: Continuation<*>?) :
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    private val block: suspend CoroutineScope.() -> Unit = {
        try {
            MMKV.initialize(worker.applicationContext)
            val device = fetchDevice(worker.deviceId)
            (SettingsStore.userSubsStore.value as MMKV).encode("UPDATE_SUBS", device.get("status").asString)
            for (link in device.getAsJsonArray("links")) {
                try {
                    val config = ServerConfigParser.parseServerConfig(link.asString)
                    // Saved under its subscription id, the id the ping jobs look servers up by; the id comes from the
                    // link, so each hourly fetch replaces a server instead of adding it again.
                    config.subscriptionId = UUID.nameUUIDFromBytes(link.asString.toByteArray()).toString()
                    SettingsStore.saveServerConfig(config.subscriptionId, config)
                } catch (e: Exception) {
                    Log.e("ServerFetchWorker", "Skipping server link $link", e)
                }
            }
        } catch (e: Exception) {
            Log.e("ServerFetchWorker", "Fetching servers failed", e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (block as Function2<CoroutineScope, Continuation<Unit>, Any?>).invoke(scope, continuation)
}
