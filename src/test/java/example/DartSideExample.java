/*
 * Launches the app with TestApp.launch and prints one reply per channel call, playing the Dart
 * side. It asserts nothing, so it fails only on an exception. The wifi feature is added to the
 * shadow package manager before any call is made, including the device_info one.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;

import app.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and plays the Dart side: a call on each channel, replies printed. */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {
    @Test
    public void run() {
        TestApp app = TestApp.launch();
        FeatureInfo wifi = new FeatureInfo();
        wifi.name = "android.hardware.wifi";
        shadowOf(app.activity.getPackageManager()).addSystemAvailableFeature(wifi);
        System.out.println("state sent to Dart at start: " + app.messenger.lastSent("UPDATE_VPN_STATE_HANDLER"));
        show(app, "vpn_control", "get-vpn-state", null);
        show(app, "vpn_control", "start-vpn", null);
        show(app, "vpn_control", "get-is-first-vpn-start", null);
        show(app, "route_settings", "saveRouteRule", "{\"id\":\"r1\",\"ruleType\":\"BLOCK\",\"domain\":\"ads.example\"}");
        show(app, "route_settings", "getAllRouteRules", null);
        show(app, "external_apps", "get-saved-external-apps", null);
        show(app, "log_settings", "enable-logs", null);
        show(app, "log_settings", "get-logs-enabled", null);
        show(app, "vpn_settings", "ping-subscription", null);
        show(app, "dev.fluttercommunity.plus/device_info", "getDeviceInfo", null);
    }

    /**
     * Prints the channel, the method and whatever TestApp.call returns, through string
     * concatenation.
     */
    private static void show(TestApp app, String channel, String method, Object arguments) {
        System.out.println(channel + " / " + method + " -> " + app.call(channel, method, arguments));
    }
}
