package runnables

import android.os.Handler
import android.os.Looper
import app.auth.TaskHandler
import app.bridge2.ExternalAppsHandler
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Runs a channel call off the main thread. Kind 7 (get-all-external-apps): the handler's TaskHandler
 * lists the apps on this thread and the list of JSON strings is answered on the main thread.
 */
class MethodCallRunnable(
    private val handler: Any,
    private val call: MethodCall,
    private val result: MethodChannel.Result,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            7 -> {
                val apps = ((handler as ExternalAppsHandler).target as TaskHandler).listInternetApps().map { Gson().toJson(it) }
                Handler(Looper.getMainLooper()).post { result.success(apps) }
            }
        }
    }
}
