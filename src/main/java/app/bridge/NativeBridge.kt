/*
 * Bridges several callers to one object whose single `target` field is cast, at each call, to the
 * type that role needs: a Flutter method-channel handler for VPN start, stop and state, plus
 * MMKV-stored flags; a breadcrumb sink that turns analytics events into JSON; a retry scheduler; a
 * crash-report startup hook; and a reflective window-layout listener. Data arrives through the
 * interface methods and is passed on to whatever `target` holds, so each instance only works for
 * the roles whose cast succeeds. The companion object holds stateless helpers for request headers,
 * network-type labels, app-info maps and event JSON.
 */
package app.bridge

import analytics.BreadcrumbSink
import android.app.Activity
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import async.StateListener
import tasks.Task
import breadcrumbs.AnalyticsReceiver
import breadcrumbs.BreadcrumbTask
import crash.CrashController
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.MethodCall
import com.tencent.mmkv.MMKV
import com.branoria.vpn_core_lib.core.XRayVpnService
import consumer.LayoutCallback
import events.EventHandler
import functions.Callback
import http.HttpResponse
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.HashMap
import layout.ConsumerProxyHandler
import layout.WindowLayoutRegistration
import logging.SettingsLogger
import org.json.JSONException
import org.json.JSONObject
import callbacks.PermissionRequester
import app.vpn3.XrayVpnPlugin
import registry.AnalyticsReceiverRegistry
import reporting.CrashReporter
import request.HttpRequest
import runnable.DelayedRunnable
import schedule.RetryEntry
import menus.ScheduledTask
import schedule.Scheduler
import schedule.TaskResult
import settings.AppInfo
import settings.AppSettings
import app.storage.SettingsStore
import tasks.Tasks
import app.vpn.VpnController
import app.state.VpnException
import app.config.VpnServiceControl
import app.auth.TaskHandler
import work.UpdateListener

/**
 * `target` is the only state, and its meaning depends on the caller: Scheduler, AnalyticsReceiver,
 * TaskHandler, ClassLoader, String URL, CrashReporter or PermissionRequester. A method called
 * while `target` holds another type throws ClassCastException. Only onAnalyticsEvent accepts a
 * null target.
 */
class NativeBridge(@JvmField var target: Any?) : EventHandler, BreadcrumbSink, AnalyticsReceiverRegistry,
    UpdateListener, StateListener, MethodCallHandler {
    /**
     * Leaves `target` null until setAnalyticsEventReceiver or another writer assigns it.
     */
    constructor() : this(null) {

    }

    /**
     * Finds the entry whose task is this exact instance and posts a DelayedRunnable carrying the
     * following entry 200 ms later. Example: with entries [A, B, C], task B gives index 1 and then
     * 2, so next is C; task C gives index 3, so next is null. A task that is not found returns
     * with nothing posted.
     */
    override fun scheduleRunnable(task: ScheduledTask, result: TaskResult) {
        val scheduler = target as Scheduler
        // A null token clears every pending callback and message, so any earlier scheduled run is
        // dropped even when the search below then fails.
        scheduler.handler.removeCallbacksAndMessages(null)
        val entries = scheduler.entries
        val size = entries.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            // Matching is by identity (===), not equals, so an equal but distinct task is not
            // found.
            if (task === (entries[index] as RetryEntry).task) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        // The entry following the hovered one, if any
        index++
        val next = if (index < entries.size) entries[index] as RetryEntry else null
        val runnable = DelayedRunnable(this, next, result, task, 9)
        val time = SystemClock.uptimeMillis() + 200L
        // Posting with `task` as the token lets cancelScheduled remove just this runnable.
        scheduler.handler.postAtTime(runnable, task, time)
    }

    /**
     * Does nothing without a receiver. Otherwise the event is stored as "$A$:" followed by its
     * JSON, stamped with milliseconds since the breadcrumb store's start time, and queued on the
     * store's executor. If the bundle cannot be serialized, a warning is logged and the event is
     * dropped.
     */
    override fun onAnalyticsEvent(name: String, bundle: Bundle) {
        val analyticsReceiver = target as AnalyticsReceiver?
        if (analyticsReceiver != null) {
            try {
                val event = "\$A\$:" + toEventJson(name, bundle)
                val breadcrumbStore = analyticsReceiver.breadcrumbStore
                val elapsed = System.currentTimeMillis() - breadcrumbStore.startTime
                breadcrumbStore.executor.queue.submit(BreadcrumbTask(breadcrumbStore, elapsed, event, 1))
            } catch (unused: JSONException) {
                Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null)
            }
        }
    }

    /**
     * Removes only callbacks posted with this task as token; other pending work on the handler
     * stays.
     */
    override fun cancelScheduled(task: ScheduledTask, result: TaskResult) {
        (target as Scheduler).handler.removeCallbacksAndMessages(task)
    }

    /**
     * After this call, onAnalyticsEvent forwards events to this receiver.
     */
    override fun setAnalyticsEventReceiver(analyticsReceiver: AnalyticsReceiver) {
        this.target = analyticsReceiver
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", null)
        }
    }

    /**
     * Both branches return an already completed task with a null result. Reports are sent only
     * when settings are present. trySetResult completes unsentReportsHandled without throwing if
     * it has already completed, so waiters on it are released.
     */
    override fun onAppSettingsAndICDRFound(value: Any?): Task<*> {
        val task: Task<*>
        if ((value as AppSettings?) == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
            task = Tasks.forResult(null)
        } else {
            val taskHandler = target as TaskHandler
            CrashController.pendingEventsTask(taskHandler.secondary as CrashController)
            val controller = taskHandler.secondary as CrashController
            controller.reportingCoordinator.sendReports(controller.workers.commonWorker, null)
            controller.unsentReportsHandled.trySetResult(null)
            task = Tasks.forResult(null)
        }
        return task
    }

    /**
     * Requires `target` to be a ClassLoader. A dynamic proxy that implements Consumer, loaded from
     * that loader, routes its calls to ConsumerProxyHandler and is registered by reflection. The
     * returned registration holds the remove method, the component and that same proxy, so the
     * proxy can later be unregistered. A component without these methods makes getMethod throw
     * NoSuchMethodException.
     */
    fun startLayoutListener(
        component: Any,
        callback: Callback,
        activity: Activity,
        layoutCallback: LayoutCallback
    ): WindowLayoutRegistration {
        val handler = ConsumerProxyHandler(callback, layoutCallback)
        val proxyInstance = Proxy.newProxyInstance(
            target as ClassLoader,
            arrayOf(loadConsumerClass()),
            handler
        )
        component.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            loadConsumerClass()
        ).invoke(component, activity, proxyInstance)
        val removeMethod = component.javaClass.getMethod(
            "removeWindowLayoutInfoListener",
            loadConsumerClass()
        )
        return WindowLayoutRegistration(removeMethod, component, proxyInstance)
    }

    /**
     * Accepts only status codes 200 to 203. Any other code, such as 204 or 404, is logged as an
     * error and returns null. A body that is not valid JSON is logged as a warning, together with
     * the raw body, and also returns null. `target` is the request URL and is used only in
     * messages.
     */
    fun parseSettingsResponse(response: HttpResponse): JSONObject? {
        val statusCode = response.statusCode
        val message = "Settings response code was: $statusCode"
        val logger = SettingsLogger.instance
        logger.debug(message)
        val url = target as String
        var jsonObject: JSONObject? = null
        if (statusCode != 200 && statusCode != 201 && statusCode != 202 && statusCode != 203) {
            val failure = "Settings request failed; (status: $statusCode) from $url"
            if (logger.canLog(Log.ERROR)) {
                Log.e("FirebaseCrashlytics", failure, null)
            }
        } else {
            val body = response.body as String
            try {
                jsonObject = JSONObject(body)
            } catch (e: Exception) {
                logger.warn("Failed to parse settings JSON from $url", e)
                logger.warn("Settings response $body", null)
            }
        }
        return jsonObject
    }

    /**
     * Passes the value straight to the CrashReporter held in `target`.
     */
    override fun update(value: Int) {
        (target as CrashReporter).update(value)
    }

    /**
     * Every handled name replies once through `result` and returns. "get-permission-vpn" instead
     * hands `result` to the PermissionRequester in `target`, which must reply later.
     * FIRST_VPN_START defaults to true when absent, and "get-is-first-vpn-start" and
     * "is-first-enable-vpn" both read it.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        val method = call.method
        if (method != null) {
            when (method) {
                "save-first-vpn-start" -> {
                    // Stores false and replies with the Boolean that encode returns, which reports
                    // whether the write succeeded.
                    result.success((SettingsStore.settingStore.value as MMKV).encode("FIRST_VPN_START", false))
                    return
                }

                "get-is-first-vpn-start" -> {
                    // Reads true until "save-first-vpn-start" has stored false.
                    result.success((SettingsStore.settingStore.value as MMKV).decodeBool("FIRST_VPN_START", true))
                    return
                }

                "stop-vpn" -> {
                    VpnServiceControl.stop(XrayVpnPlugin.flutterPluginBinding.applicationContext)
                    result.success(null)
                    return
                }

                "get-vpn-state" -> {
                    // Replies with the enum constant's name as a String.
                    result.success(VpnController.state.name)
                    return
                }

                "check-always-on" -> {
                    XRayVpnService()
                    // checkAlwaysOn runs before alwaysOnState is read, so the reply reflects the
                    // state after that call.
                    XRayVpnService.checkAlwaysOn()
                    result.success(XRayVpnService.alwaysOnState.name)
                    return
                }

                "set-assets-directory" -> {
                    // The argument must be a String, otherwise the cast throws before anything is
                    // stored.
                    val path = call.arguments as String
                    Log.d("mmkv", "Set Assets directory in MMKV $path")
                    (SettingsStore.settingStore.value as MMKV).encode("ASSETS_DIRECTORY", path)
                    result.success(null)
                    return
                }

                "check-user-permission" -> {
                    // prepare returns null when VPN permission is already granted, else the Intent asking
                    // the user; Dart gets whether it is granted.
                    result.success(VpnService.prepare(XrayVpnPlugin.flutterPluginBinding.applicationContext) == null)
                    return
                }

                "delete-first-check-vpn" -> {
                    (SettingsStore.settingStore.value as MMKV).encode("vpn_started_in_app", false)
                    result.success(null)
                    return
                }

                "get-permission-vpn" -> {
                    (target as PermissionRequester).requestPermission(result)
                    return
                }

                "start-vpn" -> {
                    try {
                        // vpn_started_in_app is set to true only if start returns without
                        // throwing.
                        VpnController.start(XrayVpnPlugin.flutterPluginBinding.applicationContext)
                        (SettingsStore.settingStore.value as MMKV).encode("vpn_started_in_app", true)
                        result.success(null)
                    } catch (e: VpnException) {
                        // Error code 1 maps to "NeedAcceptPermission" and 2 to "InternalError".
                        // The message is sent as the error message and the localized message as
                        // the details.
                        result.error(
                            when (e.code) {
                                1 -> "NeedAcceptPermission"
                                2 -> "InternalError"
                                else -> throw NullPointerException()
                            },
                            e.message,
                            e.localizedMessage
                        )
                    }
                    return
                }

                "is-first-enable-vpn" -> {
                    result.success((SettingsStore.settingStore.value as MMKV).decodeBool("FIRST_VPN_START", true))
                    return
                }

            }
        }
        return
    }

    /**
     * Delegates to the CrashReporter held in `target`.
     */
    override fun shutdown() {
        (target as CrashReporter).shutdown()
    }

    /**
     * Resolves Consumer through the ClassLoader in `target`, so the proxy interface matches the
     * one the component's listener methods expect.
     */
    fun loadConsumerClass(): Class<*> {
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }

    companion object {

        /**
         * Each value goes through putHeader, so null app fields add no header. The installation id
         * is fetched when this method is called.
         */
        @JvmStatic
        fun addAppHeaders(httpRequest: HttpRequest, appInfo: AppInfo) {
            putHeader(httpRequest, "X-CRASHLYTICS-GOOGLE-APP-ID", appInfo.mAppId)
            putHeader(httpRequest, "X-CRASHLYTICS-API-CLIENT-TYPE", "android")
            putHeader(httpRequest, "X-CRASHLYTICS-API-CLIENT-VERSION", "19.4.0")
            putHeader(httpRequest, "Accept", "application/json")
            putHeader(httpRequest, "X-CRASHLYTICS-DEVICE-MODEL", appInfo.mDeviceModel)
            putHeader(httpRequest, "X-CRASHLYTICS-OS-BUILD-VERSION", appInfo.mOsBuildVersion)
            putHeader(httpRequest, "X-CRASHLYTICS-OS-DISPLAY-VERSION", appInfo.mOsDisplayVersion)
            putHeader(httpRequest, "X-CRASHLYTICS-INSTALLATION-ID", appInfo.mInstallationId.fetchInstallIds().mId)
        }

        /**
         * Null values are skipped rather than stored. The request's headers must be a HashMap,
         * otherwise the cast throws.
         */
        @JvmStatic
        fun putHeader(httpRequest: HttpRequest, httpHeader: String, value: String?) {
            if (value != null) {
                (httpRequest.headers as HashMap<String, String>).put(httpHeader, value)
            }
        }

        /**
         * Null capabilities, or capabilities without INTERNET, give ["none"]. Otherwise one label
         * is added per transport, in the order wifi, ethernet, vpn, mobile, bluetooth, and Wi-Fi
         * Aware counts as wifi. Example: a VPN over cellular gives ["vpn", "mobile"]. Internet
         * with none of these transports gives ["other"].
         */
        @JvmStatic
        fun networkTypes(networkCapabilities: NetworkCapabilities?): ArrayList<String> {
            val arrayList = ArrayList<String>()
            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI_AWARE
                    )
                ) {
                    arrayList.add("wifi")
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    arrayList.add("ethernet")
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    arrayList.add("vpn")
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    arrayList.add("mobile")
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    arrayList.add("bluetooth")
                }
                if (arrayList.isEmpty() && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    arrayList.add("other")
                }
                if (arrayList.isEmpty()) {
                    arrayList.add("none")
                }
                return arrayList
            }
            arrayList.add("none")
            return arrayList
        }

        /**
         * The source is stored via toString, and the version entries may hold null values. The
         * instance is added only when TextUtils.isEmpty is false, so a null or empty instance
         * leaves the key out.
         */
        @JvmStatic
        fun buildAppInfoMap(appInfo: AppInfo): HashMap<String, String?> {
            val hashMap = HashMap<String, String?>()
            hashMap.put("build_version", appInfo.mBuildVersion)
            hashMap.put("display_version", appInfo.mDisplayVersion)
            hashMap.put("source", appInfo.mSource.toString())
            val mInstance = appInfo.mInstance
            if (!TextUtils.isEmpty(mInstance)) {
                hashMap.put("instance", mInstance)
            }
            return hashMap
        }

        // Digits, '#' and '*'
        @JvmStatic
        fun isAllowedKeyChar(c: Int): Boolean {
            // `c` is a character code, so '5'.code or '*'.code gives true while '+'.code gives
            // false.
            return ('0'.code <= c && c <= '9'.code) || c == '#'.code || c == '*'.code
        }

        /**
         * Copies every bundle key into "parameters" with its raw value, giving {"name":…,
         * "parameters":{…}}. JSONObject.put throws JSONException for a non-finite double, which
         * onAnalyticsEvent catches.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun toEventJson(name: String, bundle: Bundle): String {
            val event = JSONObject()
            val parameters = JSONObject()
            for (key in bundle.keySet()) {
                parameters.put(key, bundle.get(key))
            }
            event.put("name", name)
            event.put("parameters", parameters)
            return event.toString()
        }
    }
}
