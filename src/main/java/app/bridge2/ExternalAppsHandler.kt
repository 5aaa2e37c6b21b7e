/*
 * Adapts one untyped target object to several interfaces. Each override casts target to the type
 * it needs (ListenerBridge, RemoteClient, File, MenuOwner or
 * WebViewProviderFactoryBoundaryInterface) and forwards to it, so an instance only serves the
 * calls that match what target holds. The secondary constructor fills target with a main-looper
 * Handler or a TaskHandler. onMethodCall answers a Flutter channel that saves, lists and deletes
 * external app entries in SettingsStore, keeping only packages PackageChecks reports as available.
 * The full listing is handed to a new thread.
 */
package app.bridge2

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.storage.SettingsStore
import checks.PackageChecks
import clients.RemoteClient
import clients.ResultHandler
import app.auth.TaskHandler
import io.flutter.plugin.common.MethodCall
import com.branoria.vpn_core_lib.setup.models.ExternalAppData
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import listeners.Listener
import listeners.ListenerHolder
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import menus.MenuListener
import menus.ScheduledJob
import menus.ScheduledTask
import menuviews.MenuOwner
import io.flutter.plugin.common.MethodChannel.Result
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.json.JSONObject
import app.vpn3.XrayVpnPlugin
import proxies.BoundaryConverter
import runnables.MethodCallRunnable
import com.google.gson.Gson
import status.MenuResult
import crash.CommonUtils
import webviews.WebViewProviderFactory

/**
 * target is public and mutable and defaults to null, so each interface method depends on whoever
 * set it; a null or mismatched target makes that method's cast fail.
 */
class ExternalAppsHandler (var target: Any? = null) : ListenerHolder, MenuListener,
ResultHandler, WebViewProviderFactory, MethodCallHandler {
    constructor( flag: Int) : this(
        null
    ) {
        // Flag 12 stores a main-looper Handler. Every other flag stores a TaskHandler, which needs
        // XrayVpnPlugin.flutterPluginBinding to be set first.
        when (flag) {
            12 -> {
                val mainLooper = Looper.getMainLooper()
                val handler: Handler
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and later createAsync gives a main-looper handler whose messages
                    // are asynchronous, so synchronization barriers do not hold them back.
                    handler = Handler.createAsync(mainLooper)
                } else {
                    // Below API 28 the (Looper, Callback, boolean) constructor is reached by reflection
                    handler = try {
                        // The true third argument asks for asynchronous messages; the constructor
                        // is hidden, so it may be missing or inaccessible.
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            java.lang.Boolean.TYPE
                        ).newInstance(mainLooper, null, java.lang.Boolean.TRUE)
                    } catch (e: IllegalAccessException) {
                        // When the constructor cannot be reached, the failure is logged and a
                        // plain synchronous main-looper Handler is used instead.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InstantiationException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InvocationTargetException) {
                        // InvocationTargetException means the constructor itself threw; unchecked
                        // causes are rethrown unchanged and checked ones are wrapped in
                        // RuntimeException.
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    }
                }
                this.target = handler
            }
            else -> {
                // The application context is passed, not an activity context.
                val context = XrayVpnPlugin.flutterPluginBinding.applicationContext
                this.target = TaskHandler(context)
            }
        }
    }

    /**
     * Requires target to be a ListenerBridge; clearListener undoes this by setting the same field
     * to null.
     */
    override fun setListener(w: Listener) {
        (this.target as ListenerBridge).state.listener = w
    }

    /**
     * Code 0 counts as success and dispatches the client's default values with a null first
     * argument; any other code goes to failureHandler, and is dropped when no handler is set.
     */
    override fun handleResult(menuResult: MenuResult) {
        val code = menuResult.code
        val target = this.target as RemoteClient
        if (code == 0) {
            target.dispatch(null, target.defaultValues())
            return
        }
        target.failureHandler?.onFailure(menuResult)
    }

    /**
     * Requires target to be the settings File; returns the parsed JSON, or null when the file is
     * absent, unreadable or not valid JSON.
     */
    fun readCachedSettings(): JSONObject? {
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
        }
        var settings: JSONObject? = null
        // Declared outside the try so that the finally block can reach it; it stays null when the
        // file does not exist.
        var fileInputStream: FileInputStream? = null
        try {
            // The cast is inside the try, so a non-File target is logged and yields null instead
            // of throwing.
            val settingsFile = this.target as File
            if (!settingsFile.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }
            } else {
                fileInputStream = FileInputStream(settingsFile)
                val fileAsString = CommonUtils.readFully(fileInputStream)

                // Malformed text makes JSONObject throw JSONException, which the catch below turns
                // into a null return.
                settings = JSONObject(fileAsString)
            }
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
        } finally {
            CommonUtils.closeOrLog(fileInputStream, "Error while closing settings cache file.")
        }
        return settings
    }

    /**
     * A ScheduledJob first has its parent's root closed with false; then the event is forwarded to
     * the MenuOwner's callback, if one is set.
     */
    override fun onMenuClosed(task: ScheduledTask?, closing: Boolean) {
        if (task is ScheduledJob) {
            task.parent.getRoot().close(false)
        }
        (this.target as MenuOwner).callback?.onMenuClosed(task, closing)
    }



    /**
     * Returns the callback's answer, or false when job is null or no callback is set.
     */
    override fun onMenuItemSelected(job: ScheduledJob?): Boolean {
        return job?.let {
            val callback = (target as MenuOwner).callback
            callback?.onMenuItemSelected(job)
        }?:false
    }

    override fun clearListener() {
        (this.target as ListenerBridge).state.listener = null
    }

    /**
     * Takes the converter exposed by the boundary factory held in target and wraps it through
     * BoundaryConverter as the requested interface.
     */
    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface? {
        return BoundaryConverter.convertInterface(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        ) as WebkitToCompatConverterBoundaryInterface?
    }

    /**
     * A null method name does nothing, and unknown names get no reply.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        call.method?.let {
            val arguments = call.arguments
            when (it) {
                "save-external-app" -> {
                    // arguments must be a JSON string that Gson decodes into ExternalAppData;
                    // anything else fails the cast.
                    val data = arguments as String
                    val appData = Gson().fromJson(data, ExternalAppData::class.java) as ExternalAppData
                    // An app is stored only when its package is available.
                    if (PackageChecks.isAvailable(appData.packageName)){
                        // Read, append and rewrite the whole list under SELECTED_EXTERNAL_APPS;
                        // duplicates are not checked, so saving the same app twice stores two
                        // entries.
                        val list = SettingsStore.getExternalApps()
                        list.add(appData)
                        SettingsStore.getExternalAppsMmkv().encode("SELECTED_EXTERNAL_APPS", Gson().toJson(list))
                    }



                        // The reply is success even when the package was unavailable and nothing
                        // was saved.
                        result.success(null)
                }
                "get-saved-external-apps" -> {
                    val savedApps = SettingsStore.getExternalApps()
                    val toJson = ArrayList<Any?>()
                    // Entries whose package is no longer available are removed from the store
                    // while the reply is built, so only available apps come back.
                    for (obj in savedApps) {
                        if (PackageChecks.isAvailable(obj.packageName)) {
                            toJson.add(Gson().toJson(obj))
                        } else {
                            SettingsStore.removeExternalApp(obj.packageName)
                        }
                    }

                    // The reply is a list of JSON strings, one per available app.
                    result.success(toJson)
                }
                "delete-external-app" -> {
                    // arguments must be the package name as a String.
                    SettingsStore.removeExternalApp(arguments as String)
                    result.success(null)
                }
                "get-all-external-apps" -> {
                    // The work runs on a new thread, and MethodCallRunnable receives this handler,
                    // the call, the result and 7, so the reply comes from that runnable.
                    Thread(MethodCallRunnable(this, call, result, 7)).start()
                }

            }
        }
    }
}
