/*
 * Starts and stops a VPN built on an Xray core running in a foreground service. start checks the
 * VPN permission and the current connection, then asks VpnServiceControl to launch the service.
 * The service host registers itself through attachService before handleStartCommand runs the
 * chosen server, and handleDestroy stops the core. The object's fields hold state shared between
 * these calls, and updateState records each new state and broadcasts it.
 */
package app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log
import app.config.CoreConfig
import app.config.VpnServiceControl
import app.result.TAG
import app.state.VpnException
import app.storage.SettingsStore
import com.branoria.vpn_core_lib.setup.models.ServerConfig
import com.tencent.mmkv.MMKV
import controller.ActiveVpn
import java.lang.ref.SoftReference
import models.VpnState
import receiver.ActionReceiver
import service.VpnServiceHost
import xray.XrayCore

object VpnController {
    /**
     * Last state passed to updateState; it starts as Unknown.
     */
    @JvmField var state = VpnState.Unknown
    @JvmField var currentServer: ServerConfig? = null
    @JvmField var notificationManager: NotificationManager? = null
    /**
     * Soft reference, so handleStartCommand and handleDestroy return early once it is null or
     * cleared.
     */
    @JvmField var serviceHost: SoftReference<VpnServiceHost>? = null

    @JvmStatic
    fun start(context: Context) {
        // Clear notification 0 before starting
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(0)

        Log.d(TAG, "Start vpn connection")
        // prepare returns null when permission is already granted; otherwise it returns a consent
        // Intent, which is not launched here, and the caller gets NO_PERMISSION.
        val intent = VpnService.prepare(context)
        if (intent == null) {
            if (VpnServiceControl.isConnected(
                    context
                )
            ) {
                Log.i(TAG, "Skip start VPN, VPN already connected")
                return
            }
            if (VpnServiceControl.isConnecting(context)) {
                Log.d(TAG, "Connected")
                return
            }
            // Permission is granted and the VPN is neither connected nor connecting: start the
            // service. Only a failure to start gives callers UNKNOWN_STATE.
            if (VpnServiceControl.startVpn(context)) {
                return
            }
            updateState(context, VpnState.Unknown)

            throw VpnException.UNKNOWN_STATE
        } else {
            updateState(context, VpnState.NoConfigFile)

            Log.e(TAG, "need vpn permission")
            throw VpnException.NO_PERMISSION
        }
    }

    @JvmStatic
    fun attachService(host: SoftReference<VpnServiceHost>) {
        serviceHost = host
        // handleStartCommand uses this manager with !!, so attachService must run first.
        notificationManager = host.get()!!.service.getSystemService(NotificationManager::class.java)
    }

    // The current server (ActiveVpn.index in the saved guids) runs in the core with the saved settings
    // (CoreConfig) and assets directory; the VPN service opens its tunnel on onStatusChanged.
    @JvmStatic
    fun handleStartCommand() {
        val host = serviceHost?.get() ?: return
        val service = host.service
        // getOrNull gives null for an index outside the saved guids, for example index 2 with two
        // guids, so currentServer becomes null.
        val guid = SettingsStore.getConfigGuids().getOrNull(ActiveVpn.index) as String?
        currentServer = guid?.let { SettingsStore.getServerConfig(it) }
        // A service started with startForegroundService must call startForeground, even when it stops at once.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager!!.createNotificationChannel(NotificationChannel(TAG, "VPN", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(service, TAG)
        } else Notification.Builder(service)
        service.startForeground(1, builder.setSmallIcon(com.renratec.vmv_android.R.drawable.ic_tile)
            .setContentTitle(currentServer?.remarks).setOngoing(true).build())
        try {
            // A null server throws inside this try, so it is handled like a core failure: the host
            // stops the VPN and no Active state is sent.
            XrayCore.startLoop(CoreConfig.build(currentServer ?: throw IllegalStateException("No saved server")),
                (SettingsStore.settingStore.value as MMKV).decodeString("ASSETS_DIRECTORY"))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start the core", e)
            host.stopVpn()
            return
        }
        // The host is told of the new status before Active is broadcast.
        host.onStatusChanged()
        updateState(service, VpnState.Active)
        ActionReceiver.vpnStateChanged(service, true)
    }

    @JvmStatic
    fun handleDestroy() {
        val host = serviceHost?.get() ?: return
        XrayCore.stopLoop()
        host.onStatusChanged()
        // Clearing the host makes a repeated handleDestroy return early instead of stopping the
        // core twice.
        serviceHost = null
        updateState(host.service, VpnState.Disable)
        ActionReceiver.vpnStateChanged(host.service, false)
    }

    @JvmStatic
    fun updateState(context: Context, vpnState: VpnState) {
        state = vpnState
        Log.d("MessageUtil", "Sending new vpn state: " + vpnState.name)
        val intent = Intent("xray_flutter.vpn_status_changed.action")
        // The broadcast carries vpnState.value, while the log above shows the name.
        intent.putExtra("vpn_status", vpnState.value)
        context.sendBroadcast(intent)
    }
}
