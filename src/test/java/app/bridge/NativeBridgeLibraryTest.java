/*
 * Checks NativeBridge's static helpers and instance behaviour under Robolectric. It covers mapping
 * network capabilities to type names, filtering key characters, turning analytics events into
 * breadcrumb log lines, building request headers and app-info maps, and parsing settings
 * responses. It also covers posting and cancelling hover actions for menus on the main looper.
 * Robolectric shadows build the capability objects and advance the main looper's clock, so every
 * case runs without a device.
 */
package app.bridge;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkCapabilities;
import android.os.*;
import breadcrumbs.*;
import http.HttpResponse;
import java.time.Duration;
import java.util.*;
import menus.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import request.HttpRequest;
import schedule.*;
import settings.*;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeLibraryTest {
    /**
     * Always adds INTERNET and then the given transports, so only the transport mapping varies
     * between calls.
     */
    private static List<String> types(int... transports) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        for (int t : transports) shadowOf(caps).addTransportType(t);
        return NativeBridge.networkTypes(caps);
    }

    @Test
    public void networkTypesAndKeyChars() {
        // Each transport becomes one name, in the order asserted: wifi, then vpn.
        assertEquals(List.of("wifi", "vpn"), types(TRANSPORT_WIFI, TRANSPORT_VPN));
        assertEquals(List.of("mobile"), types(TRANSPORT_CELLULAR));
        // INTERNET with no transport maps to other.
        assertEquals(List.of("other"), types());
        // Without the INTERNET capability, and for null, the result is none.
        assertEquals(List.of("none"), NativeBridge.networkTypes(ShadowNetworkCapabilities.newInstance()));
        assertEquals(List.of("none"), NativeBridge.networkTypes(null));
        StringBuilder allowed = new StringBuilder();
        // Digits, # and * pass; + and letters are rejected.
        for (char c : "5#*+a".toCharArray()) if (NativeBridge.isAllowedKeyChar(c)) allowed.append(c);
        assertEquals("5#*", allowed.toString());
    }

    @Test
    public void analyticsEventsBecomeBreadcrumbs() throws Exception {
        Bundle params = new Bundle(), bad = new Bundle();
        params.putInt("k", 1);
        bad.putDouble("d", Double.NaN); // JSON cannot hold it: logged, not stored
        String json = "{\"name\":\"x\",\"parameters\":{\"k\":1}}";
        // The event JSON has a name and a parameters object built from the bundle's entries.
        assertEquals(json, NativeBridge.toEventJson("x", params));
        BreadcrumbStore store = new BreadcrumbStore();
        NativeBridge bridge = new NativeBridge();
        bridge.onAnalyticsEvent("dropped", params); // no receiver yet
        bridge.setAnalyticsEventReceiver(new AnalyticsReceiver(store));
        bridge.onAnalyticsEvent("x", params);
        bridge.onAnalyticsEvent("nan", bad);
        // Waits on an empty task queued after the writes before the log is read.
        store.executor.queue.submit(() -> { }).get();
        // Only the x event is logged: the earlier one had no receiver, and the NaN one cannot be
        // turned into JSON.
        assertEquals(1, store.log.size());
        // A log line is a number, a space, the $A$: marker and then the event JSON.
        assertTrue(store.log.get(0).matches("\\d+ \\$A\\$:" + java.util.regex.Pattern.quote(json)));
    }

    @Test
    public void headersInfoMapAndSettingsResponse() throws Exception {
        AppInfo info = new AppInfo("1:app", null, "b1", "d1", () -> new InstallIds("iid"), null, "2.0", "20", 4);
        HttpRequest request = new HttpRequest("http://127.0.0.1/", Map.of());
        NativeBridge.addAppHeaders(request, info);
        assertEquals("iid", request.headers.get("X-CRASHLYTICS-INSTALLATION-ID"));
        // A null model leaves out the device model header, which leaves 7 headers.
        assertFalse(request.headers.containsKey("X-CRASHLYTICS-DEVICE-MODEL"));
        assertEquals(7, request.headers.size());
        // The source value 4 is stored as the string "4".
        assertEquals(Map.of("build_version", "20", "display_version", "2.0", "source", "4"), NativeBridge.buildAppInfoMap(info));
        NativeBridge bridge = new NativeBridge("http://127.0.0.1/settings");
        assertEquals(1, bridge.parseSettingsResponse(new HttpResponse(200, "{\"a\":1}")).getInt("a"));
        // An unparseable body and a 204 status both yield null.
        assertNull(bridge.parseSettingsResponse(new HttpResponse(200, "{bad")));
        assertNull(bridge.parseSettingsResponse(new HttpResponse(204, "{\"a\":1}")));
    }

    @Test
    public void hoverPostsForTheNextMenuAndCancelRemovesIt() {
        Scheduler scheduler = new Scheduler(new Handler(Looper.getMainLooper()));
        ScheduledTask hovered = new ScheduledTask(), next = new ScheduledTask();
        scheduler.entries.add(new RetryEntry(hovered));
        scheduler.entries.add(new RetryEntry(next));
        ScheduledJob sub = new ScheduledJob(hovered);
        TaskResult item = new TaskResult(true, sub);
        NativeBridge bridge = new NativeBridge(scheduler);
        // Posting and then cancelling for the same menu removes the post, so after 300 ms the next
        // menu is still open.
        bridge.scheduleRunnable(hovered, item);
        bridge.cancelScheduled(hovered, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(next.isOpen);
        // Left uncancelled, the post runs within 200 ms, closing the next menu and opening the
        // hovered item's submenu.
        bridge.scheduleRunnable(hovered, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(next.isOpen);
        assertTrue(sub.isOpen);
    }
}
