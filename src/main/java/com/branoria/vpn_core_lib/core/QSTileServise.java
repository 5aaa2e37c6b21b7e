/*
 * Runs a Quick Settings tile that shows and toggles the VPN. While the tile is listening, it
 * registers an ActionReceiver, built with 4 and holding a SoftReference back to this service, for
 * the com.branoria.vpn_core.action.activity action. It then broadcasts a request on the service
 * action, and the receiver is removed again when listening stops. A click on an inactive tile
 * checks the stored subscription value and whether the VPN was ever started from the app, and only
 * then launches SubscriptionCheckCoroutine. A click on an active tile stops the VPN through
 * VpnServiceControl.
 */
package com.branoria.vpn_core_lib.core;

import kotlinx.coroutines.CoroutineDispatcher;

import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import kotlin.LazyKt;
import android.util.Log;
import android.widget.Toast;

import broadcast.ActionBroadcaster;
import app.config.VpnServiceControl;
import receiver.ActionReceiver;
import app.storage.SettingsStore;
import app.config.MmkvStore;
import app.vpn2.SubscriptionCheckCoroutine;
import app.vpn.VpnController;

import com.tencent.mmkv.MMKV;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;
import com.renratec.vmv_android.R;

import java.lang.ref.SoftReference;
import java.util.UUID;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.text.Charsets;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class QSTileServise extends TileService {
    public static final int DEFAULT_STATE = 0;
    /**
     * This scope uses the IO dispatcher and is shared by every SubscriptionCheckCoroutine that
     * onClick launches, so that work runs off the main thread.
     */
    public final CoroutineScope scope;
    /**
     * This is set in onStartListening and read by onStopListening, so the two must run in pairs
     * for the unregister call to get a registered receiver.
     */
    public ActionReceiver receiver;
    /**
     * The MMKV store comes from MmkvStore.settingStore on the first getValue. onClick reads
     * vpn_started_in_app from it.
     */
    public final kotlin.Lazy mmkv = LazyKt.lazy(MmkvStore.settingStore);

    public QSTileServise() {
        CoroutineDispatcher dispatcher = Dispatchers.getIO();
        this.scope = CoroutineScopeKt.CoroutineScope(dispatcher);
    }

    public static final boolean isActiveSubscription(QSTileServise service, String status) {
        // Intrinsics.areEqual is null-safe, so a null status gives false, as does any string
        // outside these six, such as "cancel".
        return Intrinsics.areEqual(status, "working") || Intrinsics.areEqual(status, "noContinue") || Intrinsics.areEqual(status, "manual") || Intrinsics.areEqual(status, "trial") || Intrinsics.areEqual(status, "unsubscribe") || Intrinsics.areEqual(status, "endless");
    }

    /**
     * Only Tile.STATE_INACTIVE and STATE_ACTIVE are set. Any other state changes nothing but
     * still pushes the tile. Each step checks separately for a null tile.
     */
    public final void updateTile(int state) {
        if (state == Tile.STATE_INACTIVE) {
            Tile qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setState(Tile.STATE_INACTIVE);
            }

            qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setLabel(getString(R.string.tile_label));
            }

            qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_tile));
            }
        } else if (state == Tile.STATE_ACTIVE) {
            Tile qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setState(Tile.STATE_ACTIVE);
            }

            qsTile = getQsTile();
            if (qsTile != null) {
                ServerConfig server = VpnController.currentServer;
                // In the active state the label is the current server's remarks, or null when
                // VpnController.currentServer is null.
                qsTile.setLabel(server != null ? server.getRemarks() : null);
            }

            qsTile = getQsTile();
            if (qsTile != null) {
                qsTile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_tile));
            }
        }

        // The setters above change only the local Tile object; this call is what makes them
        // visible in the panel.
        Tile qsTile = getQsTile();
        if (qsTile != null) {
            qsTile.updateTile();
        }
    }

    @Override
    public void onClick() {
        super.onClick();

        try {
            // Case 1 is Tile.STATE_INACTIVE and case 2 is Tile.STATE_ACTIVE. A null tile throws
            // here and ends in the catch below, which shows the error toast.
            switch (getQsTile().getState()) {
                case 1:
                    // MMKV has to be initialized before the lazy stores below are read.
                    MMKV.initialize(this);
                    // The device id is a name-based (MD5) UUID of the UTF-8 bytes of ANDROID_ID,
                    // so it is the same on every call for the same ANDROID_ID.
                    String deviceId = UUID.nameUUIDFromBytes(Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id").getBytes(Charsets.UTF_8)).toString();
                    boolean wasVPNStartedInApp = ((MMKV) mmkv.getValue()).decodeBool("vpn_started_in_app", false);

                    String value = ((MMKV) SettingsStore.userSubsStore.getValue()).decodeString("UPDATE_SUBS");
                    // A start is refused when UPDATE_SUBS is missing, empty or "cancel". Any other
                    // value moves on to the next check, even one that isActiveSubscription would
                    // reject.
                    if (value == null || value.length() == 0 || value.equals("cancel")) {
                        Log.d("QSTileService", "VPN starting from tile stopped, because user's subscription is " + value);
                        Toast.makeText(this, 2131689584, Toast.LENGTH_SHORT).show();
                    } else if (!wasVPNStartedInApp) {
                        Log.d("QSTileService", "VPN starting from tile stopped, because user never start vpn from app");
                        Toast.makeText(this, 2131689584, Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i("QSTileService", "Saved user  " + value);
                        Ref.BooleanRef checking = new Ref.BooleanRef();
                        checking.element = true;
                        // The coroutine receives the flag set to true and this service twice.
                        // launch returns at once, so onClick ends before the check finishes.
                        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SubscriptionCheckCoroutine(checking, this, value, deviceId, this, null));
                    }
                // Case 1 falls through to here and breaks, so it never reaches stopVpn in case 2.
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
        // Each listening period starts from the inactive look. The request is broadcast only after
        // the receiver is registered, so any reply on the activity action can reach it.
        updateTile(Tile.STATE_INACTIVE);
        ActionReceiver receiver = new ActionReceiver(4);
        // The reference is soft, so the receiver does not keep the service strongly reachable.
        receiver.target = new SoftReference<>(this);
        this.receiver = receiver;
        // From TIRAMISU on, the exported flag is passed, and RECEIVER_NOT_EXPORTED keeps out
        // broadcasts from other apps. Older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.branoria.vpn_core.action.activity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, new IntentFilter("com.branoria.vpn_core.action.activity"));
        }
        ActionBroadcaster.send(this, "com.branoria.vpn_core.action.service", ActionReceiver.REQUEST, "");
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        ActionReceiver registered = this.receiver;
        this.unregisterReceiver(registered);
        // Clearing the field means the next onStartListening builds and registers a new receiver.
        this.receiver = null;
    }
}
