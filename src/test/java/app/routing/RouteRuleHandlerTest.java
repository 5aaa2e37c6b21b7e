/*
 * Drives the route_settings method channel of a launched TestApp through the lifecycle of routing
 * rules. It saves, lists and deletes rules one at a time or all at once, stores defaults and
 * resets to them, changes a rule's type, and sets the storage version. The call helper fails the
 * test on any error reply, so the one expected error goes through app.call directly.
 */
package app.routing;

import static org.junit.Assert.*;

import app.TestApp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteRuleHandlerTest {
    TestApp app;

    Object call(String method, Object args) {
        io.flutter.plugin.common.BinaryMessenger.Reply r = app.call("route_settings", method, args);
        // The error code serves as the assertion message, so a failure shows which error came
        // back.
        assertNull(r.errorMessage, r.errorCode);
        return r.value;
    }

    /**
     * Builds a rule as JSON; the list calls return these strings unchanged, so expected values
     * compare as text.
     */
    static String rule(String id, String type) {
        return "{\"id\":\"" + id + "\",\"ruleType\":\"" + type + "\",\"domain\":\"" + id + ".example\",\"ip\":\"geoip:private\",\"port\":\"443\"}";
    }

    @Test
    public void savesDeletesAndResetsRules() {
        app = TestApp.launch();
        call("saveRouteRule", rule("a", "BLOCK"));
        call("saveRouteRule", rule("b", "DIRECT"));
        assertEquals(Arrays.asList(rule("a", "BLOCK"), rule("b", "DIRECT")), call("getAllRouteRules", null));
        call("deleteRouteRule", "a");
        assertEquals(Collections.singletonList(rule("b", "DIRECT")), call("getAllRouteRules", null));
        call("deleteAllRouteRule", null);
        assertEquals(Collections.emptyList(), call("getAllRouteRules", null));

        java.util.List<String> defaults = Arrays.asList(rule("c", "PROXY"), rule("d", "BLOCK"));
        // After reset, the active rules equal the stored defaults.
        call("saveDefaultRouteRule", defaults);
        assertEquals(defaults, call("getDefaultRouteRule", null));
        call("resetRouteRule", null);
        assertEquals(defaults, call("getAllRouteRules", null));

        Map<String, String> change = new HashMap<>();
        change.put("id", "d");
        change.put("newType", "DIRECT");
        // Changing the type rewrites only the matching rule's ruleType and keeps its position.
        call("changetypeRouteRule", change);
        java.util.List<String> changed = Arrays.asList(rule("c", "PROXY"), rule("d", "DIRECT"));
        assertEquals(changed, call("getAllRouteRules", null));
        change.put("newType", "ALLOW");
        // An unknown type gives an error reply with code error and leaves the rules unchanged.
        assertEquals("error", app.call("route_settings", "changetypeRouteRule", change).errorCode);
        assertEquals(changed, call("getAllRouteRules", null));

        // The version is unset at first; setting it stores "1".
        assertNull(call("getVersionRouteStorage", null));
        call("setVersionRouteStorage", null);
        assertEquals("1", call("getVersionRouteStorage", null));
    }
}
