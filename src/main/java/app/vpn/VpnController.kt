package app.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import app.config.VpnServiceControl
import app.result.TAG
import app.state.VpnException
import app.state.VpnManager

object VpnController {
    var state = VpnManager.Unknown

    fun start(context: Context) {
        // Clear notification 0 before starting
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(0)

        Log.d(TAG, "Start vpn connection")
        // VpnService.prepare returns null only when VPN consent is already granted; otherwise it
        // returns the consent Intent.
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
            // Permission is granted but the VPN is neither connected nor connecting, so callers
            // get UNKNOWN_STATE.
            updateState(context, VpnManager.Unknown)

            throw VpnException.UNKNOWN_STATE
        } else {
            // The consent Intent is not launched here; the caller only sees NO_PERMISSION.
            updateState(context, VpnManager.NoConfigFile)

            Log.e(TAG, "need vpn permission")
            throw VpnException.NO_PERMISSION
        }
    }

    fun updateState(context: Context, vpnManager: VpnManager) {
        // State is set before broadcasting, so receivers reading state see the new value.
        state = vpnManager
        Log.d("MessageUtil", "Sending new vpn state: " + vpnManager.name)
        val intent = Intent("xray_flutter.vpn_status_changed.action")
        intent.putExtra("vpn_status", vpnManager.statusCode)
        context.sendBroadcast(intent)
    }
}
