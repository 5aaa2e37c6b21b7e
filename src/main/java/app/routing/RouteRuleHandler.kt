/*
 * Route rules are kept as Gson JSON in MMKV through SettingsStore and served over a Flutter
 * channel. Each change reads the whole list, edits it and rewrites it under SELECTED_ROUTE. The
 * same class also compares local and remote versions, parses a settings JSON into AppSettings and
 * trims long stack traces. Its menu callbacks do nothing, and its upload confirmation always
 * yields true.
 */
package app.routing

import android.content.Context
import app.storage.SettingsStore
import tasks.Tasks
import io.flutter.plugin.common.MethodCall
import com.tencent.mmkv.MMKV
import com.branoria.vpn_core_lib.setup.models.RouteRule
import com.branoria.vpn_core_lib.setup.models.RuleTypes
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import menus.MenuListener
import menus.ScheduledJob
import menus.ScheduledTask
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONException
import org.json.JSONObject
import com.google.gson.Gson
import session.SessionSettings
import settings.AppSettings
import settings.FeatureFlags
import settings.SettingsParser
import sources.SettingsSource
import stacktrace.StackTraceTrimmer
import tasks.Task
import tasks.SuccessHandler
import versioning.VersionStatus
import versions.VersionPolicy
import versions.VersionSource

class RouteRuleHandler : MenuListener, SuccessHandler, MethodCallHandler, SettingsParser, VersionPolicy, StackTraceTrimmer {
    /**
     * Deliberately empty, so closing a menu has no effect here.
     */
    override fun onMenuClosed(task: ScheduledTask?, closing: Boolean) {

    }



    /**
     * Examples: local 3 and remote 5 give 1, local 5 and remote 5 give -1, local 0 and remote 2
     * give 1, both 0 give 0.
     */
    override fun computeVersionStatus(context: Context, key: String, source: VersionSource): VersionStatus {
        val status = VersionStatus()
        status.localVersion = source.localVersion(context, key)
        status.remoteVersion = source.remoteVersion(context, key, true)
        var choice: Int
        // -1 when the local version is at least the remote one, 1 otherwise, 0 when both are 0
        if (status.localVersion != 0 ){
            choice = if (status.localVersion >= status.remoteVersion) -1 else 1
        } else if(status.remoteVersion != 0) {
           choice = if (status.localVersion >= status.remoteVersion) -1 else 1
        } else {
            choice = 0
        }


        status.choice = choice
        return status
    }

    @Throws(JSONException::class)
    override fun parseSettings(source: SettingsSource, json: JSONObject): AppSettings {
        // The settings version is read but not used.
        json.optInt("settings_version", 0)
        // cache_duration is in seconds, with a default of one hour; it matters only when
        // expires_at is absent.
        val cacheDuration = json.optInt("cache_duration", 3600)
        val uploadRate = json.optDouble("on_demand_upload_rate_per_minute", 10.0)
        val backoffBase = json.optDouble("on_demand_backoff_base", 1.2)
        val backoffStepSeconds = json.optInt("on_demand_backoff_step_duration_seconds", 60)
        var session: SessionSettings
        // Without a session object, the limit falls back to the default of 8 through an empty
        // JSONObject.
        if (json.has("session")) {
            val sessionJson = json.getJSONObject("session")
            val maxCustomExceptionEvents = sessionJson.optInt("max_custom_exception_events", 8)
            session = SessionSettings(maxCustomExceptionEvents)
        } else {
            val maxCustomExceptionEvents = JSONObject().optInt("max_custom_exception_events", 8)
            session = SessionSettings(maxCustomExceptionEvents)
        }

        // getJSONObject throws JSONException when features is missing or not an object, so the
        // whole parse fails.
        val featuresJson = json.getJSONObject("features")
        val collectReports = featuresJson.optBoolean("collect_reports", true)
        val collectAnrs = featuresJson.optBoolean("collect_anrs", false)
        val collectBuildIds = featuresJson.optBoolean("collect_build_ids", false)
        val features = FeatureFlags(collectReports, collectAnrs, collectBuildIds)
        // expires_at is taken as given; otherwise the time is now plus cacheDuration converted to
        // milliseconds, e.g. 3600 gives now plus 3,600,000, computed as Long.
        val expiresAt: Long = if (json.has("expires_at")) {
            json.optLong("expires_at")
        } else {
            cacheDuration * 1000L + System.currentTimeMillis()
        }



        // The argument order matters: expiry, session, features, upload rate, backoff base, then
        // step seconds.
        return AppSettings(expiresAt, session, features, uploadRate, backoffBase, backoffStepSeconds)

    }

    override fun trimStackTrace(
        stackTrace: Array<StackTraceElement?>,
    ): Array<StackTraceElement?> {
        // Traces of up to 1024 frames are returned as the same array, uncopied.
        if (stackTrace.size <= 1024) {
            return stackTrace
        }
        // Keep the first and the last 512 frames
        val trimmedFrames = arrayOfNulls<StackTraceElement>(1024)
        val framesBelowLimit = 1024 / 2
        System.arraycopy(stackTrace, 0, trimmedFrames, 0, framesBelowLimit)
        // For 1500 frames, overflow is 476, so the second copy starts at 988 and takes 512 frames
        // up to index 1499; frames 512 to 987 are dropped.
        val overflow = stackTrace.size - 1024
        System.arraycopy(
            stackTrace,
            overflow + framesBelowLimit,
            trimmedFrames,
            framesBelowLimit,
            1024 - framesBelowLimit
        )
        return trimmedFrames
    }

    /**
     * Always false, so this listener never consumes a selection.
     */
    override fun onMenuItemSelected(job: ScheduledJob?): Boolean {
        return false
    }

    /**
     * Returns an already completed task holding true, so uploads are always confirmed.
     */
    override fun confirmUpload(o: Any?): Task<Boolean> {
        return Tasks.forResult(java.lang.Boolean.TRUE);
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        call.method?.let {
            val arguments = call.arguments
            // Unknown method names reach the empty else branch and get no reply.
            when (it) {
                "saveRouteRule" -> {
                    // The new rule is appended without checking whether its id already exists.
                    val data = arguments as String
                    val routeRule = Gson().fromJson(data, RouteRule::class.java) as RouteRule
                    val getRoutes = SettingsStore.getRouteRules()
                    getRoutes.add(routeRule)
                    SettingsStore.getRouteMmkv().encode("SELECTED_ROUTE", Gson().toJson(getRoutes))
                    result.success(null)
                }
                "deleteRouteRule" ->{
                    val data = arguments as String
                    val getRoutes = SettingsStore.getRouteRules()
                    // Only the first rule with a matching id is removed; nothing is written when
                    // none matches, and the reply is success either way.
                    val getFirst = getRoutes.find { it.id == data}
                    getFirst?.let {getRoutes.remove(it)
                        SettingsStore.getRouteMmkv().encode("SELECTED_ROUTE", Gson().toJson(getRoutes))}
                    result.success(null)
                }
                "deleteAllRouteRule"-> {
                    val getRoutes = SettingsStore.getRouteRules()
                    // An empty list is written only when rules exist; the reply is success in both
                    // cases.
                    if (getRoutes.isNotEmpty()){
                        SettingsStore.getRouteMmkv().encode("SELECTED_ROUTE", Gson().toJson(arrayListOf<RouteRule>()))
                    }
                    result.success(null)
                }
                "getDefaultRouteRule" ->{
                    val routeRules = SettingsStore.getDefaultRouteRules()
                    // The reply is a list of JSON strings, one per rule.
                    val map = routeRules.map { obj -> Gson().toJson(obj) }
                    result.success(map)
                }
                "getAllRouteRules" -> {
                    val routeRules = SettingsStore.getRouteRules()
                    val map = routeRules.map { obj -> Gson().toJson(obj) }
                    result.success(map)
                }
                "resetRouteRule" ->{
                    val routeRules = SettingsStore.getDefaultRouteRules()
                    // The user's list is replaced by the current default rules.
                    SettingsStore.getRouteMmkv().encode("SELECTED_ROUTE", Gson().toJson(routeRules))
                    result.success(null)
                }
                "changetypeRouteRule"->{
                    // Expects a map with String values under id and newType; RuleTypes.valueOf
                    // throws IllegalArgumentException for an unknown type name before anything is
                    // changed.
                    val data = arguments as Map<*,*>
                    val id = data["id"] as String
                    val newType = data["newType"] as String
                    val rule_types = RuleTypes.valueOf(newType)
                    val routeRules = SettingsStore.getRouteRules()
                    var i = 0
                    for (route in routeRules){
                        if(route.id == id){
                            route.setRuleType(rule_types)
                            // The rule is changed in place, so this assignment stores the same
                            // object; only the first matching id is updated, and the list is
                            // rewritten only when a match is found.
                            routeRules[i] = route
                            SettingsStore.getRouteMmkv().encode("SELECTED_ROUTE", Gson().toJson(routeRules))
                            break
                        }
                        i += 1
                    }
                    result.success(null)
                }
                "saveDefaultRouteRule" -> {
                    val data = arguments as List<*>
                    val converter = Gson()
                    // Each element must be a JSON string that decodes to a RouteRule; the decoded
                    // list replaces SELECT_ALL_DEFAULT_ROUTE_RULES in the default-rules store.
                    val mapList = data.map { converter.fromJson(it as String?, RouteRule::class.java) }
                    val ruleList = ArrayList(mapList)
                    println(ruleList.toString())
                    (SettingsStore.defaultRulesStore.value as MMKV).encode("SELECT_ALL_DEFAULT_ROUTE_RULES", Gson().toJson(ruleList))
                    println(ruleList.toString())
                    result.success(null)
                }
                "getVersionRouteStorage"-> {
                    // A null store makes the reply null.
                    val routeStorage = SettingsStore.checkNewVersionStore.value as MMKV?
                    result.success(routeStorage?.decodeString("NEW_VERSION"))
                }
                "setVersionRouteStorage"->{
                    // A null store skips the write, but the reply is still success.
                    val routeStorage = SettingsStore.checkNewVersionStore.value as MMKV?
                    routeStorage?.encode("NEW_VERSION","1")
                    result.success(null)
                }


                else -> {}
            }
        }
    }
}
