/*
 * Starts, stops and queries the core service for callers that hold a Context. Starting sends an
 * Intent. Stopping and the state checks go through VpnController.serviceHost, the soft reference
 * the running service registers.
 */
package app.config

import android.content.Context
import android.content.Intent
import android.os.Build
import app.vpn.VpnController
import com.branoria.vpn_core_lib.core.XRayProxyOnlyService
import com.branoria.vpn_core_lib.core.XRayVpnService
import com.tencent.mmkv.MMKV
import models.VpnState

object VpnServiceControl {
    // The SETTING store; "pref_mode" = "Proxy only" runs XRayProxyOnlyService instead of the VPN.
    @JvmField
    val settingStore: Lazy<MMKV> = lazy { MmkvStore.settingStore.invoke() as MMKV }

    // False when the system does not start the service.
    @JvmStatic
    fun startVpn(context: Context): Boolean {
        // Any other stored mode, or none, starts XRayVpnService.
        val proxyOnly = settingStore.value.decodeString("pref_mode") == "Proxy only"
        val intent = Intent(context, if (proxyOnly) XRayProxyOnlyService::class.java else XRayVpnService::class.java)
        // From Android O the service is started as a foreground service. A null ComponentName or a
        // RuntimeException from the start call yields false.
        return try {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)) != null
        } catch (e: RuntimeException) {
            false
        }
    }

    @JvmStatic
    fun stop(context: Context) = stopVpn(context)

    @JvmStatic
    fun stopVpn(context: Context) {
        // Does nothing when no host is registered or its soft reference was cleared.
        VpnController.serviceHost?.get()?.stopVpn()
    }

    // A service (VPN or proxy-only) is running.
    @JvmStatic
    fun isActive(context: Context) = VpnController.serviceHost?.get() != null

    @JvmStatic
    fun isConnected(context: Context) = isActive(context) && VpnController.state == VpnState.Active

    /**
     * True for every state other than Active while a host exists.
     */
    @JvmStatic
    fun isConnecting(context: Context) = isActive(context) && VpnController.state != VpnState.Active
}
