package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.quicksettings.Tile;

import androidx.core.content.ContextCompat;

import app.vpn.VpnController;
import broadcast.ActionBroadcaster;
import com.branoria.vpn_core_lib.core.QSTileServise;
import models.VpnState;

import java.lang.ref.SoftReference;

/**
 * Kind 4: the tile's receiver on the activity action; it follows the VPN's started / stopped messages.
 * Kind 5: the VPN side's receiver on the service action; it answers the tile's request (what 1) with the state.
 */
public final class ActionReceiver extends BroadcastReceiver {
    public static final String ACTIVITY = "com.branoria.vpn_core.action.activity";
    public static final String SERVICE = "com.branoria.vpn_core.action.service";
    public static final int REQUEST = 1;
    public static final int STARTED = 2;
    public static final int STOPPED = 3;

    private static Context answering;

    public final int kind;
    public SoftReference<QSTileServise> target;

    public ActionReceiver(int kind) {
        this.kind = kind;
    }

    // Called by the VPN side on each state change: tells the tile, and from then on answers its requests.
    public static synchronized void vpnStateChanged(Context context, boolean active) {
        Context app = context.getApplicationContext();
        if (answering != app) {
            answering = app;
            ContextCompat.registerReceiver(app, new ActionReceiver(5), new IntentFilter(SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        ActionBroadcaster.send(context, ACTIVITY, active ? STARTED : STOPPED, "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int what = intent.getIntExtra("what", 0);
        if (kind == 5) {
            if (what == REQUEST) {
                ActionBroadcaster.send(context, ACTIVITY, VpnController.state == VpnState.Active ? STARTED : STOPPED, "");
            }
            return;
        }
        QSTileServise tile = target != null ? target.get() : null;
        if (tile != null && (what == STARTED || what == STOPPED)) {
            tile.updateTile(what == STARTED ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        }
    }
}
