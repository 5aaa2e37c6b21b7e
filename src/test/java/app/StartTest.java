/*
 * Robolectric tests that launch MainActivity on emptied MMKV stores and talk to it over its
 * messenger. One test checks each channel's first answers, the state pushed to Dart, the hourly
 * ServerFetchWork and the default rule found in ROUTE; the other detaches and destroys the engine,
 * then checks that channels stop answering and that a pending permission call ends in an error.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.tencent.mmkv.MMKV;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchAttachesThePluginToEngineAndActivity() throws Exception {
        Context context = TestApp.prepare();
        // Seeded before start: the getAllRouteRules count of 1 and SELECTED_ROUTE containing d1
        // both rest on this single DIRECT rule.
        MMKV.mmkvWithID("DEFAULT_RULES").encode("SELECT_ALL_DEFAULT_ROUTE_RULES", "[{\"id\":\"d1\",\"ruleType\":\"DIRECT\"}]");
        TestApp app = TestApp.start();

        assertEquals(-1, app.call("vpn_settings", "ping-subscription", null).value);
        assertEquals(false, app.call("log_settings", "get-logs-enabled", null).value);
        assertEquals(1, ((List<?>) app.call("route_settings", "getAllRouteRules", null).value).size());
        assertTrue(((List<?>) app.call("external_apps", "get-saved-external-apps", null).value).isEmpty());
        // With no stored servers the state is NoConfigFile, and the same name is expected to have
        // been pushed on UPDATE_VPN_STATE_HANDLER.
        assertEquals("NoConfigFile", app.call("vpn_control", "get-vpn-state", null).value);
        assertEquals("NoConfigFile", app.messenger.lastSent("UPDATE_VPN_STATE_HANDLER"));
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ServerFetchWork").get();
        assertEquals(1, work.size());
        // 3600000 ms is one hour.
        assertEquals(3600000L, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertTrue(MMKV.mmkvWithID("ROUTE").decodeString("SELECTED_ROUTE").contains("d1"));
        FeatureInfo wifi = new FeatureInfo();
        wifi.name = "android.hardware.wifi";
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(wifi);
        assertTrue(((java.util.Map<?, ?>) app.call("dev.fluttercommunity.plus/device_info", "getDeviceInfo", null).value).containsKey("model"));
    }

    @Test
    public void detachingRemovesHandlersAndResultsTakeTheDetachedPath() {
        TestApp app = TestApp.launch();
        // Sent without waiting, so the permission request is still open when the engine detaches.
        BinaryMessenger.Reply pending = app.messenger.send("vpn_control", "get-permission-vpn", null);
        app.activity.delegate.engine.detachFromActivity();
        app.activity.delegate.engine.destroy();
        for (String channel : new String[] {"vpn_settings", "vpn_control", "log_settings", "route_settings", "external_apps"}) {
            // Every channel, asked even for get-vpn-state, is expected to answer notImplemented
            // once detached.
            assertTrue(channel, app.call(channel, "get-vpn-state", null).notImplemented);
        }
        assertFalse(app.activity.delegate.engine.onActivityResult(0, Activity.RESULT_OK, new Intent()));
        assertEquals("NeedAcceptPermission", pending.errorCode);
    }
}
