/*
 * Tests how ExternalAppsHandler reads a cached settings file, and how it routes menu result codes
 * to a RemoteClient's failure and success callbacks.
 */
package app.bridge2;

import static org.junit.Assert.*;

import clients.RemoteClient;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import status.MenuResult;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppsLibraryTest {
    @Test
    public void cachedSettings() throws Exception {
        File file = new File(Files.createTempDirectory("cache").toFile(), "settings.json");
        // A missing file and malformed JSON both give null rather than throwing.
        assertNull(new ExternalAppsHandler(file).readCachedSettings());
        Files.writeString(file.toPath(), "{bad");
        assertNull(new ExternalAppsHandler(file).readCachedSettings());
        Files.writeString(file.toPath(), "{\"expires_at\":5}");
        assertEquals(5, new ExternalAppsHandler(file).readCachedSettings().getInt("expires_at"));
    }

    @Test
    public void resultCodes() {
        List<Object> seen = new ArrayList<>();
        // The second callback receives the client's value map when a result succeeds.
        RemoteClient client = new RemoteClient(Map.of("k", 1), (error, values) -> seen.add(values));
        ExternalAppsHandler handler = new ExternalAppsHandler(client);
        handler.handleResult(new MenuResult(3)); // no failure handler: dropped
        client.failureHandler = seen::add;
        MenuResult failed = new MenuResult(3);
        handler.handleResult(failed);
        // Code 0 counts as success and passes the client's map on, so seen holds the failed result
        // first, then the map.
        handler.handleResult(new MenuResult(0));
        assertEquals(List.of(failed, Map.of("k", 1)), seen);
    }
}
