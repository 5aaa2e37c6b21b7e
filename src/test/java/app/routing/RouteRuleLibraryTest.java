/*
 * Tests three RouteRuleHandler helpers. The first computes a version status choice from local and
 * remote versions, fed with fixed numbers through an inline VersionSource. The second trims stack
 * traces to 1024 frames. The third parses settings JSON into AppSettings, filling in defaults for
 * absent fields.
 */
package app.routing;

import static org.junit.Assert.*;

import android.content.Context;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import settings.AppSettings;
import sources.SettingsSource;
import versions.VersionSource;

@RunWith(RobolectricTestRunner.class)
public class RouteRuleLibraryTest {
    private final RouteRuleHandler handler = new RouteRuleHandler();
    private final SettingsSource source = new SettingsSource() { };

    /**
     * Wraps fixed local and remote versions in a VersionSource and returns only the computed
     * choice.
     */
    private int choice(int local, int remote) {
        return handler.computeVersionStatus(RuntimeEnvironment.getApplication(), "m", new VersionSource() {
            public int localVersion(Context c, String k) { return local; }
            public int remoteVersion(Context c, String k, boolean staging) { return remote; }
        }).choice;
    }

    @Test
    public void versionStatusAndStackTrace() {
        // A remote version above local gives 1 (3 vs 5, 0 vs 2), equal nonzero versions give -1,
        // and both zero give 0.
        assertArrayEquals(new int[] {1, -1, 1, 0}, new int[] {choice(3, 5), choice(5, 5), choice(0, 2), choice(0, 0)});
        StackTraceElement[] frames = new StackTraceElement[1500];
        for (int i = 0; i < frames.length; i++) frames[i] = new StackTraceElement("C", "m" + i, null, i);
        // 1500 frames become 1024: the first 512, then the last 512 starting at frame 988.
        StackTraceElement[] trimmed = handler.trimStackTrace(frames);
        assertEquals(1024, trimmed.length);
        assertSame(frames[511], trimmed[511]);
        assertSame(frames[988], trimmed[512]);
        assertSame(trimmed, handler.trimStackTrace(trimmed));
    }

    @Test
    public void settingsParsing() throws JSONException {
        long before = System.currentTimeMillis();
        AppSettings plain = handler.parseSettings(source, new JSONObject("{\"features\":{\"collect_anrs\":true}}"));
        // Without a session object, the limit defaults to 8.
        assertEquals(8, plain.session.maxCustomExceptionEvents);
        // Without expires_at, expiry is one hour (3,600,000 ms) after parsing, bounded by the
        // clock read before and after.
        assertTrue(plain.expiresAt >= before + 3_600_000L && plain.expiresAt <= System.currentTimeMillis() + 3_600_000L);
        // collectReports defaults to true, collect_anrs is read from the JSON, and collectBuildIds
        // defaults to false.
        assertTrue(plain.features.collectReports && plain.features.collectAnrs && !plain.features.collectBuildIds);
        AppSettings full = handler.parseSettings(source,
                new JSONObject("{\"features\":{},\"session\":{\"max_custom_exception_events\":3},\"expires_at\":42}"));
        assertEquals(3, full.session.maxCustomExceptionEvents);
        assertEquals(42L, full.expiresAt);
        // A missing features object throws JSONException.
        assertThrows(JSONException.class, () -> handler.parseSettings(source, new JSONObject("{\"session\":{}}")));
    }
}
