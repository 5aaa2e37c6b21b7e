/*
 * Reads and writes one LOGS_ENABLED boolean in the store SettingsStore.settingStore yields,
 * answering each call at once.
 */
package logs;

import app.storage.SettingsStore;
import com.tencent.mmkv.MMKV;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The log_settings channel: the logging flag, kept in the SETTING store. */
public final class LogSettingsHandler implements MethodChannel.MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The store is fetched on each call, so the handler keeps no state of its own.
        MMKV store = (MMKV) SettingsStore.settingStore.getValue();
        // String.valueOf turns a null method into "null", which reaches notImplemented instead of
        // failing the switch.
        switch (String.valueOf(call.method)) {
            case "enable-logs":
                store.encode("LOGS_ENABLED", true);
                result.success(null);
                break;
            case "disable-logs":
                store.encode("LOGS_ENABLED", false);
                result.success(null);
                break;
            case "get-logs-enabled":
                // Returns false until enable-logs or disable-logs has stored a value.
                result.success(store.decodeBool("LOGS_ENABLED", false));
                break;
            default:
                result.notImplemented();
        }
    }
}
