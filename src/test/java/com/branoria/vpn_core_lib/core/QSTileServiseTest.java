/*
 * Tests the quick-settings tile service: the tile's face, the receiver it registers while
 * listening, and what a click does. A click depends on the saved subscription status, the
 * vpn_started_in_app flag and this device's status on a local BackendServer. setUp sets
 * android_id, derives deviceId from it, points BACKEND_URL_KEY at the server, gives VPN consent
 * and resets VpnController.state. A click finishes its work on other threads, so tests poll with
 * await, which ServerFetchWorkerTest reuses.
 */
package com.branoria.vpn_core_lib.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import app.TestApp;
import app.storage.SettingsStore;
import app.vpn.VpnController;
import app.vpn2.BackendKt;
import backend.BackendServer;
import com.branoria.vpn_core_lib.setup.models.ProtocolType;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;
import com.branoria.vpn_core_lib.setup.models.XrayConfig;
import com.tencent.mmkv.MMKV;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;
import models.VpnState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class QSTileServiseTest {
    /**
     * Text of the toast shown when a click is refused.
     */
    static final String TOAST = "Open the app to start the VPN";
    /**
     * Started fresh on a free port in setUp and stopped in tearDown.
     */
    BackendServer backend;
    String deviceId;
    Application app;

    @Before
    public void setUp() throws Exception {
        Context context = TestApp.prepare();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), "android_id", "tile-device");
        // nameUUIDFromBytes gives a version 3 UUID from the MD5 of the bytes. The test expects the
        // app to derive its device id from android_id the same way.
        deviceId = UUID.nameUUIDFromBytes("tile-device".getBytes(StandardCharsets.UTF_8)).toString();
        backend = new BackendServer(0);
        MMKV.mmkvWithID("SETTING").encode(BackendKt.BACKEND_URL_KEY, backend.baseUrl());
        ShadowVpnService.setPrepareResult(null);
        // state is a static field shared across tests, so it is put back to Unknown before each
        // one.
        VpnController.state = VpnState.Unknown;
    }

    @After
    public void tearDown() {
        backend.stop();
        VpnController.serviceHost = null;
    }

    /**
     * Polls every 10 ms for up to 10 seconds and idles the main looper before each check. It
     * returns the first non-null value, or null on timeout, so a check returns null to mean keep
     * waiting.
     */
    static <T> T await(Supplier<T> check) throws InterruptedException {
        T value = null;
        for (long end = System.currentTimeMillis() + 10000; value == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            value = check.get();
        }
        return value;
    }

    QSTileServise listeningTile() {
        // create runs only onCreate. onStartListening is called by hand, as the system would, and
        // the idle lets the updates it posts reach the tile.
        QSTileServise tile = Robolectric.buildService(QSTileServise.class).create().get();
        tile.onStartListening();
        shadowOf(Looper.getMainLooper()).idle();
        return tile;
    }

    /**
     * Sets the two stored values a click reads: the subscription status under
     * USER_SUBS/UPDATE_SUBS and the vpn_started_in_app flag.
     */
    void saved(String subscription, boolean startedInApp) {
        MMKV.mmkvWithID("USER_SUBS").encode("UPDATE_SUBS", subscription);
        MMKV.mmkvWithID("SETTING").encode("vpn_started_in_app", startedInApp);
    }

    @Test
    public void startAndStopListening() {
        QSTileServise tile = listeningTile();
        Tile qs = tile.getQsTile();
        assertEquals(Tile.STATE_INACTIVE, qs.getState());
        assertEquals("VPN", qs.getLabel());
        assertEquals(2131230866, qs.getIcon().getResId());
        // Listening both broadcasts the service action with what set to 1 and registers
        // tile.receiver.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().equals("com.branoria.vpn_core.action.service") && i.getIntExtra("what", 0) == 1));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == tile.receiver));

        tile.onStopListening();
        assertNull(tile.receiver);
        // Matched by ActionReceiver kind 4 rather than by identity, since tile.receiver is already
        // null here.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof receiver.ActionReceiver
                && ((receiver.ActionReceiver) w.broadcastReceiver).kind == 4));
    }

    @Test
    public void clickBlockedWithoutSubscriptionOrAppStart() throws Exception {
        QSTileServise tile = listeningTile();
        int shown = 0;
        // Each pair is a status and a flag. A null, empty or cancel status refuses the click even
        // when the VPN was started in the app, and working refuses it when the VPN was not. Each
        // case adds exactly one toast.
        for (String[] c : new String[][] {{null, "true"}, {"", "true"}, {"cancel", "true"}, {"working", "false"}}) {
            saved(c[0], Boolean.parseBoolean(c[1]));
            tile.onClick();
            assertEquals(++shown, ShadowToast.shownToastCount());
            assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        }
        // Unpaid at the backend (nobody set this device's status): still the toast, no start.
        saved("working", true);
        tile.onClick();
        // The backend answers on another thread, so the toast count is polled. The lambda needs
        // before, a final copy of shown.
        final int before = shown;
        assertNotNull(await(() -> ShadowToast.shownToastCount() > before ? true : null));
        // No service intent was recorded, so the VPN was not started.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void activeSubscriptionStartsTheVpnAndTheTileFollowsIt() throws Exception {
        SettingsStore.saveServerConfig("", new ServerConfig(3, ProtocolType.VLESS, "", 0L, "Home",
                new XrayConfig.OutboundBean("proxy", "vless", null, null, null, null, null), null));
        QSTileServise tile = listeningTile();
        saved("working", true);
        // With the backend reporting trial for this device, the click starts XRayVpnService and
        // shows no toast.
        backend.setStatus(deviceId, "trial");
        tile.onClick();
        Intent start = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(XRayVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount());

        // The service is run by hand. Once the looper idles, the tile turns active and takes the
        // server's remark Home as its label.
        ServiceController<XRayVpnService> vpn = Robolectric.buildService(XRayVpnService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Home", tile.getQsTile().getLabel());
        // A tile that starts listening while the VPN runs is answered with the state.
        assertEquals(Tile.STATE_ACTIVE, listeningTile().getQsTile().getState());

        // A second click makes the running service stop itself. After destroy the tile goes back
        // to inactive with the label VPN.
        tile.onClick();
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        vpn.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("VPN", tile.getQsTile().getLabel());
    }
}
