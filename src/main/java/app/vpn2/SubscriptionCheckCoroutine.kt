/*
 * Checks this device's subscription status with the backend for the tile and acts on the answer on
 * the main thread. A failed fetch gives a null status, which goes through the same
 * isActiveSubscription test. Either way, checking is set back to false at the end of each run.
 */
package app.vpn2

import android.content.Context
import android.util.Log
import android.widget.Toast
import app.vpn.VpnController
import com.branoria.vpn_core_lib.core.QSTileServise
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks the backend for this device's subscription; starts the VPN only for an active status, else shows the toast.
class SubscriptionCheckCoroutine(
    private val checking: Ref.BooleanRef,
    private val service: QSTileServise,
    private val value: String,
    private val deviceId: String,
    private val ctx: Context,
    completion: Continuation<*>?,
) : Function2<CoroutineScope, Continuation<Unit>, Any?> {

    private val block: suspend CoroutineScope.() -> Unit = {
        val status = try {
            // Any error, including a missing status field, is logged and becomes null.
            fetchDevice(deviceId).get("status").asString
        } catch (e: Exception) {
            Log.e("QSTileService", "Subscription check failed", e)
            null
        }
        Log.i("QSTileService", "Saved subscription $value, backend's $status")
        withContext(Dispatchers.Main) {
            // Because of the &&, VpnController.start is tried only for an active status. A start
            // that throws counts as not started.
            val started = QSTileServise.isActiveSubscription(service, status) && try {
                VpnController.start(ctx)
                true
            } catch (e: Exception) {
                Log.e("QSTileService", "VPN start from tile failed", e)
                false
            }
            if (!started) {
                Toast.makeText(ctx, 2131689584, Toast.LENGTH_SHORT).show()
            }
            // Resets the flag on the main thread after the start or the toast.
            checking.element = false
        }
    }

    /**
     * Delegates to block in its Function2 form, so this object can be invoked in place of the
     * lambda.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (block as Function2<CoroutineScope, Continuation<Unit>, Any?>).invoke(scope, continuation)
}
