// Stand-in for Flutter's ActivityPluginBinding: the activity and the listeners of its results.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Flutter's is an interface; here result listeners cannot be removed.
 */
public final class ActivityPluginBinding {
    private final Activity activity;
    public final Set<PluginRegistry.ActivityResultListener> resultListeners = new LinkedHashSet<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }
}
