/*
 * Tests AnalyticsBridge and AnalyticsCallable against an h0_2 client whose info map,
 * userProperties bundle, available flag and f field the test sets and reads.
 */
package app.analytics;

import static org.junit.Assert.*;

import com.google.android.gms.internal.measurement.h0_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {
    @Test
    public void answersAndFallbacks() throws Exception {
        h0_2 client = new h0_2();
        AnalyticsBridge bridge = new AnalyticsBridge(client);
        client.info.put("max_user_properties", 40);
        client.info.put("app_instance_id", "a1");
        client.info.put("session_id", 9L);
        // While available, c("app") is expected to give the stored 40, and AnalyticsCallable modes
        // 0 and 1 to return the stored a1 and 9.
        assertEquals(40, bridge.c("app"));
        assertEquals(1L, bridge.e());
        assertEquals("a1", new AnalyticsCallable(new FirebaseAnalytics(client), 0).call());
        assertEquals(9L, new AnalyticsCallable(new FirebaseAnalytics(client), 1).call());
        // After available is set false, c("app") is expected to give 25, e() to leave f at 1, and
        // t and v to give empty results.
        client.available = false;
        assertEquals(25, bridge.c("app"));
        bridge.e();
        assertEquals(1L, client.f);
        assertTrue(bridge.t("app", "").isEmpty() && bridge.v("app", "", true).isEmpty());
    }

    @Test
    public void userPropertiesKeepOnlyNumbersAndText() {
        h0_2 client = new h0_2();
        client.userProperties.putDouble("a", 1.5);
        client.userProperties.putBoolean("b", true);
        client.userProperties.putString("c", "x");
        client.userProperties.putLong("_i", 2L);
        AnalyticsBridge bridge = new AnalyticsBridge(client);
        // The boolean and the _i long are expected to be dropped when the third argument is false;
        // with true, _i is kept but the boolean still is not.
        assertEquals(Map.of("a", 1.5, "c", "x"), bridge.v("app", "", false));
        assertEquals(Map.of("a", 1.5, "c", "x", "_i", 2L), bridge.v("app", "", true));
    }
}
