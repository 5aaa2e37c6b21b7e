package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.functions.Function1;

import models.VpnState;

/**
 * Kind 5 is the VPN status receiver: the "vpn_status" extra of
 * "xray_flutter.vpn_status_changed.action" goes back to a VpnState and to the callback.
 */
public final class StatusReceiver extends BroadcastReceiver {
    public final Function1 callback;

    public StatusReceiver(int kind, Function1 callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra("vpn_status");
        if (status != null) {
            callback.invoke(VpnState.valueOf(status));
        }
    }
}
