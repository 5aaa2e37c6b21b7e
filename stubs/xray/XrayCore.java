// Stand-in for the Xray core (a native library that can't be had here): it takes the JSON config the core
// would run and the directory it reads its geo files from, rejects a config that isn't a JSON object, and holds
// both while running.
package xray;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class XrayCore {
    public static volatile JsonObject config;
    public static volatile String assetsDirectory;

    public static synchronized void startLoop(String configJson, String assetsDir) {
        config = JsonParser.parseString(configJson).getAsJsonObject();
        assetsDirectory = assetsDir;
    }

    public static synchronized void stopLoop() {
        config = null;
    }

    public static synchronized boolean isRunning() {
        return config != null;
    }
}
