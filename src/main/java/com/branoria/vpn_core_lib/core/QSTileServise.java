package com.branoria.vpn_core_lib.core;

import C4.c_2;

import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.v4.media.session.e_2;
import android.util.Log;
import android.widget.Toast;

import broadcast.ActionBroadcaster;
import app.config.VpnServiceControl;
import receiver.ActionReceiver;
import app.storage.SettingsStore;
import app.vpn2.ProviderFactory;
import app.vpn2.SubscriptionCheckCoroutine;
import vpn.VpnController;

import com.tencent.mmkv.MMKV;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;

import java.lang.ref.SoftReference;
import java.util.UUID;

import l.s_2;

import m4.h_2;
import m4.n_2;

import t4.a_2;

import v4.C_2;
import v4.v_2;

public final class QSTileServise extends TileService {
    public static final int DEFAULT_STATE = 0;
    public final A4.e_2 scope;
    public ActionReceiver receiver;
    public final a4.f_2 mmkv = e_2.s(ProviderFactory.settingsStore);

    public QSTileServise() {
        c_2 dispatcher = C_2.b;
        this.scope = v_2.a(dispatcher);

        v_2.a(dispatcher);
    }

    /**
     * Only the six listed status strings count as active.
     */
    public static final boolean isActiveSubscription(QSTileServise service, String status) {
        return h_2.a(status, "working") || h_2.a(status, "noContinue") || h_2.a(status, "manual") || h_2.a(status, "trial") || h_2.a(status, "unsubscribe") || h_2.a(status, "endless");
    }

    /**
     * States 1 and 2 are Tile.STATE_INACTIVE and STATE_ACTIVE. Any other state changes nothing but
     * still pushes the tile. Each step checks separately for a null tile.
     */
    public final void updateTile(int state) {
        if (state == 1) {
            Tile qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setState(1);
            }

            qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setLabel(getString(2131689500));
            }

            qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setIcon(Icon.createWithResource(getApplicationContext(), 2131230866));
            }
        } else if (state == 2) {
            Tile qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setState(2);
            }

            qsTile = getQsTile();
            if (qsTile != null) {
                ServerConfig server = VpnController.currentServer;
                // The label is the current server's remarks, or null when no server is set.
                qsTile.setLabel(server != null ? server.getRemarks() : null);
            }

            qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setIcon(Icon.createWithResource(getApplicationContext(), 2131230866));
            }
        }

        Tile qsTile = getQsTile();
        if (qsTile != null) {
            qsTile.updateTile();
        }
    }

    @Override
    public void onClick() {
        super.onClick();

        try {
            // 1 (STATE_INACTIVE) starts the VPN and 2 (STATE_ACTIVE) stops it. Any exception,
            // including one from a null tile, ends in the catch with the same toast.
            switch (getQsTile().getState()) {
                case 1:
                    MMKV.f(this);
                    // Name-based UUID of android_id, so the same device always gets the same ID,
                    // matching ServerFetchWorker.
                    String deviceId = UUID.nameUUIDFromBytes(Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id").getBytes(a_2.a)).toString();
                    boolean wasVPNStartedInApp = ((MMKV) mmkv.a()).b("vpn_started_in_app", false);

                    String value = ((MMKV) SettingsStore.userSubsStore.a()).c("UPDATE_SUBS");
                    // A null, empty or "cancel" subscription blocks starting. So does never having
                    // started the VPN from the app.
                    if (value == null || value.length() == 0 || value.equals("cancel")) {
                        Log.d("QSTileService", "VPN starting from tile stopped, because user's subscription is " + value);
                        Toast.makeText(this, 2131689584, Toast.LENGTH_SHORT).show();
                    } else if (!wasVPNStartedInApp) {
                        Log.d("QSTileService", "VPN starting from tile stopped, because user never start vpn from app");
                        Toast.makeText(this, 2131689584, Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i("QSTileService", "Saved user  " + value);
                        n_2 checking = new n_2();
                        checking.o = true;
                        v_2.i(scope, null, new SubscriptionCheckCoroutine(checking, this, value, deviceId, this, null), 3);
                    }
                // Case 1 falls through to here, and this case only breaks.
                case 0:
                default:
                    break;
                case 2:
                    VpnServiceControl.stopVpn(this);
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, 2131689584, Toast.LENGTH_SHORT).show();
            Log.e("QSTileService", "Exception in onClick", e);
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTile(1);
        ActionReceiver receiver = new ActionReceiver(4);
        // Soft reference, so the receiver does not keep the service from being collected.
        receiver.target = new SoftReference<>(this);
        this.receiver = receiver;
        if (Build.VERSION.SDK_INT >= 33) {
            s_2.k(this, receiver, new IntentFilter("com.branoria.vpn_core.action.activity"));
        } else {
            this.registerReceiver(receiver, new IntentFilter("com.branoria.vpn_core.action.activity"));
        }
        // Sent only after registration. In the other order, activity-action broadcasts arriving in
        // between would be missed.
        ActionBroadcaster.send(this, "com.branoria.vpn_core.action.service", 1, "");
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        ActionReceiver registered = this.receiver;
        // Must stay paired with the registration in onStartListening, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        this.unregisterReceiver(registered);
        this.receiver = null;
    }
}
