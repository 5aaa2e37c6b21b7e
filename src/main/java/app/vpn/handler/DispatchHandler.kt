/*
 * Plays one of two roles, picked by kind. It is an activity delegate that owns a FlutterEngine, or
 * a method-call handler for ping and settings calls. onAttach creates the engine that
 * onActivityResult and onDetach act on. onDetach releases the engine and clears the field.
 * onMethodCall launches each known call as a job on the IO dispatcher and passes it result to
 * answer.
 */
package app.vpn.handler

import app.ping.BatchPingJob
import app.ping.SinglePingJob
import app.ping.StorePingJob
import app.ping.SubscriptionPingJob
import android.app.Activity
import android.content.Intent
import app.storage.SettingsStore
import com.branoria.vpn_core_lib.setup.models.ServerConfig
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlinx.coroutines.launch

/**
 * Kind 1: the activity's delegate, running the Flutter engine for it (target is the activity).
 * Kind 9: the vpn_settings handler, running the ping jobs on the IO dispatcher.
 */
class DispatchHandler(@JvmField val kind: Int, @JvmField val target: Any?) : MethodChannel.MethodCallHandler,
    FlutterActivity.Delegate {
    /**
     * Leaves target null. onAttach casts target to an Activity.
     */
    constructor(kind: Int) : this(kind, null)

    @JvmField
    var engine: FlutterEngine? = null

    override fun onAttach() {
        // Throws ClassCastException when target is not an Activity.
        val flutterEngine = FlutterEngine(target as Activity)
        engine = flutterEngine
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        flutterEngine.attachToActivity(target)
    }

    /**
     * Returns false when no engine is attached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        engine?.onActivityResult(requestCode, resultCode, data) ?: false

    override fun onDetach() {
        // Detaches before destroying. Clearing the field makes a repeated onDetach do nothing.
        engine?.detachFromActivity()
        engine?.destroy()
        engine = null
    }

    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Makes a new scope for each call, tied to no lifecycle.
        val scope = CoroutineScope(Dispatchers.IO)
        // Unknown method names get notImplemented right away, without launching anything.
        when (call.method) {
            "ping-all-servers" -> scope.launch {
                val configs = ArrayList<ServerConfig>()
                // Skips GUIDs that have no saved config.
                for (guid in SettingsStore.getConfigGuids()) SettingsStore.getServerConfig(guid as String)?.let { configs.add(it) }
                BatchPingJob(configs, ConcurrentHashMap(), result)()
            }
            "ping-server" -> scope.launch { SinglePingJob(call.arguments, Ref.BooleanRef(), result)() }
            "ping-subscription" -> scope.launch { SubscriptionPingJob(call.arguments as String?, result)() }
            "update-settings" -> scope.launch { StorePingJob(call.arguments as HashMap<String, Any>, result)() }
            else -> result.notImplemented()
        }
    }
}
