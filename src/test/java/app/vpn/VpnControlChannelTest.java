/*
 * Drives the vpn_control method channel of a started TestApp under Robolectric and checks each
 * reply against its side effects: values in the SETTING MMKV store, the state pushed on
 * UPDATE_VPN_STATE_HANDLER, and the services the app asks Android to start. Each test calls launch
 * first, with or without VPN consent, and then sends calls through ctl. Robolectric only records a
 * startService intent, so runStartedService builds and runs the service by hand. The shared
 * startAndStop path saves a server, starts the VPN, checks Active and the foreground notification,
 * then stops it and checks Disable.
 */
package app.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.TestApp;
import app.storage.SettingsStore;
import com.branoria.vpn_core_lib.core.XRayProxyOnlyService;
import com.branoria.vpn_core_lib.core.XRayVpnService;
import com.branoria.vpn_core_lib.setup.models.ProtocolType;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;
import com.branoria.vpn_core_lib.setup.models.XrayConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mmkv.MMKV;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import xray.XrayCore;

@RunWith(RobolectricTestRunner.class)
public class VpnControlChannelTest {
    /**
     * Set by launch and read by ctl, so every test must call launch before its first ctl.
     */
    private TestApp app;

    @After
    public void tearDown() {
        // serviceHost is a static field, so it is cleared to keep a service from one test out of
        // the next.
        VpnController.serviceHost = null;
    }

    /**
     * With consent, ShadowVpnService.setPrepareResult(null) makes VpnService.prepare return null,
     * which Android treats as consent already given. Without it, the tests below see start-vpn
     * fail with NeedAcceptPermission and check-user-permission answer false.
     */
    private TestApp launch(boolean consent) {
        TestApp.prepare();
        if (consent) {
            ShadowVpnService.setPrepareResult(null);
        }
        return app = TestApp.start();
    }

    /**
     * Folds a reply into one value, the error code when there is one and the result otherwise, so
     * a test can compare either against a plain string. It asserts the reply is already done, so
     * it only suits methods that have replied by the time app.call returns. The method name is the
     * assertion message.
     */
    private Object ctl(String method, Object args) {
        BinaryMessenger.Reply reply = app.call("vpn_control", method, args);
        assertTrue(method, reply.done);
        return reply.errorCode != null ? reply.errorCode : reply.value;
    }

    /**
     * Idles the main looper first so that state updates posted to it have reached the messenger
     * before the last sent value is read.
     */
    private Object sentState() {
        shadowOf(Looper.getMainLooper()).idle();
        return app.messenger.lastSent("UPDATE_VPN_STATE_HANDLER");
    }

    private MMKV setting() {
        return MMKV.mmkvWithID("SETTING");
    }

    @Test
    public void firstStartFlagAndAssetsDirectory() {
        launch(false);
        assertEquals(true, ctl("get-is-first-vpn-start", null));
        assertEquals(true, ctl("save-first-vpn-start", null));
        assertEquals(false, ctl("get-is-first-vpn-start", null));
        assertEquals(false, ctl("is-first-enable-vpn", null));
        ctl("set-assets-directory", "/data/assets");
        assertEquals("/data/assets", setting().decodeString("ASSETS_DIRECTORY"));
    }

    /**
     * Without consent, start-vpn fails before any service intent is recorded or vpn_started_in_app
     * is set, and both the pushed and the queried state are NoConfigFile rather than Disable.
     */
    @Test
    public void withoutConsentStartAsksForPermission() {
        launch(false);
        assertEquals("NeedAcceptPermission", ctl("start-vpn", null));
        assertEquals("NoConfigFile", sentState());
        assertEquals("NoConfigFile", ctl("get-vpn-state", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(setting().decodeBool("vpn_started_in_app", false));
        assertEquals(false, ctl("check-user-permission", null));
    }

    // Starts the service the app asked for, as the system would.
    private ServiceController<? extends Service> runStartedService(Class<? extends Service> expected) {
        // Takes the oldest recorded start intent not yet consumed. Once all are taken, a later
        // getNextStartedService returns null, and startAndStop relies on that.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, the calls Android
        // makes for a first start.
        return Robolectric.buildService(expected, intent).create().startCommand(0, 1);
    }

    private void saveServer() {
        // An outbound with tag proxy, protocol vless and every other field null;
        // vpnRunsTheSavedSettings reads these two values back from the generated config.
        XrayConfig.OutboundBean outbound = new XrayConfig.OutboundBean("proxy", "vless", null, null, null, null, null);
        // Saved under the empty subscription id with the remark Home, which startAndStop later
        // reads from VpnController.currentServer.
        SettingsStore.saveServerConfig("", new ServerConfig(3, ProtocolType.VLESS, "", 0L, "Home", outbound, null));
    }

    private void startAndStop(Class<? extends Service> kind) {
        saveServer();
        assertNull(ctl("start-vpn", null));
        assertTrue(setting().decodeBool("vpn_started_in_app", false));
        ServiceController<? extends Service> service = runStartedService(kind);
        assertEquals("Active", sentState());
        assertEquals("Active", ctl("get-vpn-state", null));
        assertEquals("Home", VpnController.currentServer.getRemarks());
        // A recorded foreground notification shows that the service went to the foreground once it
        // started.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Already running: nothing more is started.
        assertNull(ctl("start-vpn", null));
        // Null here means the second start-vpn recorded no new intent, because runStartedService
        // already consumed the first one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        assertNull(ctl("stop-vpn", null));
        // stop-vpn makes the service call stopSelf. Robolectric does not destroy the service on
        // its own, so destroy is run by hand, and only after that is Disable pushed.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals("Disable", sentState());
        ctl("delete-first-check-vpn", null);
        // The default true means this passes only if the flag is stored as false, not if the key
        // is simply missing.
        assertFalse(setting().decodeBool("vpn_started_in_app", true));
    }

    @Test
    public void vpnServiceStartsAndStops() {
        launch(true);
        // Once consent is given, Disable is pushed at launch, before any start.
        assertEquals("Disable", sentState());
        startAndStop(XRayVpnService.class);
    }

    @Test
    public void proxyOnlyServiceStartsAndStops() {
        launch(true);
        // With pref_mode set to Proxy only, the app starts XRayProxyOnlyService instead of
        // XRayVpnService.
        setting().encode("pref_mode", "Proxy only");
        startAndStop(XRayProxyOnlyService.class);
    }

    @Test
    public void vpnRunsTheSavedSettings() {
        launch(true);
        app.call("route_settings", "saveRouteRule", "{\"id\":\"a\",\"ruleType\":\"BLOCK\",\"domain\":\"ads.example\"}");
        app.call("route_settings", "saveRouteRule", "{\"id\":\"b\",\"ruleType\":\"DIRECT\",\"ip\":\"geoip:private\",\"port\":\"443\"}");
        MMKV.mmkvWithID("DNS_SERVER").encode("SELECTED_DNS_SERVER", "google");
        ctl("set-assets-directory", "/data/assets");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.a";
        // Installs com.example.a in the shadow package manager before it is saved as an external
        // app. The tunnel is then expected to list it in disallowedApps.
        shadowOf(app.activity.getPackageManager()).installPackage(info);
        app.call("external_apps", "save-external-app", "{\"label\":\"A\",\"packageName\":\"com.example.a\",\"icon\":\"\"}");
        saveServer();
        ctl("start-vpn", null);
        XRayVpnService service = (XRayVpnService) runStartedService(XRayVpnService.class).get();

        // Read after the service has started, so XrayCore.config and assetsDirectory hold what the
        // service handed to the core.
        JsonObject config = XrayCore.config;
        JsonObject proxy = config.getAsJsonArray("outbounds").get(0).getAsJsonObject();
        assertEquals("proxy vless", proxy.get("tag").getAsString() + " " + proxy.get("protocol").getAsString());
        // Rules keep their saving order. BLOCK becomes outboundTag block and DIRECT becomes
        // direct, ip turns into an array and port stays a string. JsonParser.parseString reads the
        // unquoted keys leniently.
        assertEquals(JsonParser.parseString("[{type:field,outboundTag:block,domain:[ads.example]},"
                + "{type:field,outboundTag:direct,ip:['geoip:private'],port:'443'}]"), config.getAsJsonObject("routing").get("rules"));
        assertEquals("[\"8.8.8.8\"]", config.getAsJsonObject("dns").get("servers").toString());
        assertEquals("/data/assets", XrayCore.assetsDirectory);
        assertEquals(Collections.singletonList("com.example.a"), service.tunnel.disallowedApps);
    }

    /**
     * With consent but no saved server, start-vpn still succeeds and the service is started. The
     * service then stops itself and the state reads Disable.
     */
    @Test
    public void serviceWithoutSavedServerStopsItself() {
        launch(true);
        assertNull(ctl("start-vpn", null));
        ServiceController<? extends Service> service = runStartedService(XRayVpnService.class);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Disable", ctl("get-vpn-state", null));
        service.destroy();
    }

    /**
     * Without consent, get-permission-vpn launches the consent activity and leaves its reply
     * pending, so messenger.send is used instead of ctl. RESULT_OK answers the reply and pushes
     * Disable, while RESULT_CANCELED answers with the error NeedAcceptPermission.
     */
    @Test
    public void permissionRequestAnsweredOnRequestCodeZero() {
        launch(false);
        BinaryMessenger.Reply granted = app.messenger.send("vpn_control", "get-permission-vpn", null);
        Intent consent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertFalse(granted.done);
        shadowOf(app.activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(granted.done);
        assertEquals("Disable", sentState());

        BinaryMessenger.Reply cancelled = app.messenger.send("vpn_control", "get-permission-vpn", null);
        consent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("NeedAcceptPermission", cancelled.errorCode);
    }

    @Test
    public void withConsentPermissionIsAnsweredAtOnce() {
        // With consent, the reply comes at once and no consent activity is launched.
        launch(true);
        assertEquals(true, ctl("check-user-permission", null));
        assertNull(ctl("get-permission-vpn", null));
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        assertEquals("Disable", sentState());
    }

    @Test
    public void checkAlwaysOnAnswersAndPushesTheState() {
        launch(true);
        assertEquals("Disabled", ctl("check-always-on", null));
        // check-always-on both replies and pushes the same value on its own handler.
        assertEquals("Disabled", app.messenger.lastSent("UPDATE_ALWAYS_ON_STATE_HANDLER"));
    }
}
