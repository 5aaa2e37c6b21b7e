// Stand-in for the Xray core (a native library that can't be had here): it takes the JSON config the core
// would run, rejects what isn't a JSON object, and holds it while running.
package xray;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class XrayCore {
    private static JsonObject config;

    public static synchronized void startLoop(String configJson) {
        config = JsonParser.parseString(configJson).getAsJsonObject();
    }

    public static synchronized void stopLoop() {
        config = null;
    }

    public static synchronized boolean isRunning() {
        return config != null;
    }
}
