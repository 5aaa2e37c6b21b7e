/*
 * Routes many unrelated callbacks through one class: the integer kind chosen at construction
 * decides what primary and secondary hold and which interface methods make sense. Some
 * constructors build the pair themselves, such as counters, a lock with an ordered map, an event
 * recorder with its state, a package manager with a reusable list, or trimmers with a fallback.
 * The others store whatever the caller passes. Each method casts primary and secondary to the
 * types its kind implies, so calling it on an instance built for another kind fails with
 * ClassCastException. then and collect switch on kind, while trim, onMethodCall, listInternetApps,
 * dispatchEvent and createMarkerFile do not check it.
 */
package app.auth

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.SparseIntArray
import android.view.WindowManager

import app.bridge2.ExternalAppsHandler
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import collectors.RefCollector
import io.flutter.plugin.common.MethodCall
import com.branoria.vpn_core_lib.setup.models.ExternalAppData
import crash.CommonUtils
import crash.CrashController
import crash.SendReportsRequest
import crash.WorkerCallable
import defaults.DefaultValues
import events.Event
import eventsink.EventSink
import eventsink.UpdateEvent
import eventsink.ValueEvent
import flowinternal.AbortException
import flowinternal.CheckedCollector
import flowops.WhileCollector
import flows.FlowErrors
import parsing.SettingsParser
import persistence.FileStore
import persistence.ReportPersistence
import io.flutter.plugin.common.MethodChannel.Result
import recording.EventRecorder
import kotlin.jvm.internal.Ref.ObjectRef
import registry.Registry
import registry.RegistryHandler
import app.bridge.NativeBridge
import settings.SettingsController
import settings.AppInfo
import stacktrace.StackTrimmer
import state.EventState
import tasks.Tasks
import tasks.TaskContinuation
import tasks.Task
import tasks.TaskSource
import trimming.FallbackStackTrimmer
import workers.Workers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONException
import org.json.JSONObject

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds two values whose meaning depends on [kind]; each kind backs one of the implemented callbacks.
 */
class TaskHandler : TaskContinuation, RegistryHandler, StackTrimmer, MethodCallHandler, Flow<Any?>, EventSink {
    /**
     * Selects the role of this instance: then and collect branch on it, and the one-argument
     * constructor treats 4, 5 and 15 specially and gives any other value the SparseIntArray
     * default.
     */
    @JvmField
    val kind: Int

    /**
     * Its type depends on kind, for example a String session id for createMarkerFile, a
     * PackageManager for listInternetApps and onMethodCall, an EventRecorder for kind 15, or a
     * StackTrimmer array for kind 9.
     */
    @JvmField
    val primary: Any?

    @JvmField
    val secondary: Any?

    constructor(secondary: Any?, kind: Int, primary: Any?) {
        // Both values are stored as given, with no check that their types match kind.
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Stores the same three fields as the constructor above, taking primary first; no type checks
     * are made.
     */
    constructor(primary: Any?, secondary: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Each call creates new objects, so no two handlers share counters, locks, maps or recorders.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            4 -> {
                primary = AtomicInteger()
                secondary = AtomicInteger()
            }
            // Kind 6 wraps one of these lock-and-map pairs as its secondary.
            5 -> {
                primary = ReentrantLock()
                secondary = LinkedHashMap<Any?, Any?>()
            }
            // The recorder receives EventSink.INITIAL during construction; this works only because
            // both fields are assigned before dispatchEvent casts them.
            15 -> {
                primary = EventRecorder()
                secondary = EventState()
                dispatchEvent(EventSink.INITIAL)
            }
            else -> {
                val defaults = DefaultValues.DEFAULT
                primary = SparseIntArray()
                secondary = defaults
            }
        }
    }

    /**
     * Kind 7, used by listInternetApps: the package manager serves all queries and the list object
     * is reused across calls.
     */
    constructor(context: Context) {
        kind = 7
        val packageManager = context.packageManager
        primary = packageManager
        secondary = ArrayList<ExternalAppData>()
    }

    /**
     * Kind 9, used by trim: the caller's trimmers are tried before FallbackStackTrimmer.
     */
    constructor(trimmers: Array<StackTrimmer>) {
        kind = 9
        primary = trimmers
        secondary = FallbackStackTrimmer()
    }

    /**
     * Kind 6 gets a fresh kind-5 handler, so each registry wrapper has its own lock and ordered
     * map.
     */
    constructor(registry: Registry) {
        kind = 6
        val lockedMap = TaskHandler(5)
        primary = registry
        secondary = lockedMap
    }

    companion object {
        /**
         * Returns the drawable as PNG bytes in one line of Base64. A BitmapDrawable's own bitmap
         * is used directly; any other drawable is drawn onto a new ARGB_8888 bitmap of its
         * intrinsic size. createBitmap throws if a drawable reports no intrinsic size (-1), and
         * listInternetApps catches that per app.
         */
        fun drawableToBase64(drawable: Drawable): String {
            val bitmap = if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                val createdBitmap =
                    Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(createdBitmap)
                // A drawable's bounds start empty, so without this the new bitmap would stay
                // blank.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                createdBitmap
            }

            val outputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)

            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
        }
    }

    /**
     * Creates an empty file named by the session id in the store's root directory; createNewFile
     * returns false rather than failing if the file exists, and I/O errors are only logged.
     */
    fun createMarkerFile() {
        val sessionId = primary as String
        try {
            val sessionFiles = secondary as FileStore
            File(sessionFiles.rootDir as File, sessionId).createNewFile()
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", "Error creating marker: $sessionId", e)
        }
    }

    /**
     * Works in two passes: first it keeps packages whose INTERNET check is not PERMISSION_DENIED,
     * then it looks up a label and icon for each. The returned list is the same object held in
     * secondary, so the next call clears it even for a caller still holding it.
     */
    fun listInternetApps(): ArrayList<ExternalAppData> {

        val internetAppList = secondary as java.util.ArrayList<ExternalAppData>
        // Clearing first keeps repeated calls from duplicating entries.
        internetAppList.clear()

        val packageManager = primary as PackageManager
        val applicationInfoList = packageManager.getInstalledApplications(0)

        val filteredAppList = ArrayList<ApplicationInfo>()
        for (packageInfo in applicationInfoList) {
            val packageName = packageInfo.packageName
            val requestPermission = Manifest.permission.INTERNET
            val checkPermissionResult = packageManager.checkPermission(requestPermission, packageName)

            // checkPermission answers only GRANTED or DENIED, so this keeps packages that hold the
            // permission.
            if (checkPermissionResult != PackageManager.PERMISSION_DENIED) {
                filteredAppList.add(packageInfo)
            }
        }

        for (packageInfo in filteredAppList) {
            val packageName = packageInfo.packageName
            var externalAppData: ExternalAppData? = null
            try {
                // getPackageInfo throws NameNotFoundException if the package was removed after the
                // first pass; the catch below then skips that package.
                val label =
                    packageManager.getApplicationLabel(packageManager.getPackageInfo(packageName, 0).applicationInfo)
                        .toString()
                val icon = packageManager.getApplicationIcon(packageName)
                val iconBase64 = drawableToBase64(icon)
                externalAppData = ExternalAppData(label, packageName, iconBase64)
            } catch (e: Exception) {
                e.printStackTrace()
                println("error: $e")
            } finally {
                // An entry is added only when the label, icon and encoding all succeeded; any
                // failure leaves externalAppData null.
                externalAppData?.let { internetAppList.add(it) }
            }
        }

        return internetAppList
    }

    /**
     * Every event is recorded first. An UpdateEvent is applied whole and a ValueEvent only through
     * its value, while other event types leave the state unchanged. Needs the kind-15 layout.
     */
    fun dispatchEvent(event: Event) {
        val tokenListener = primary as EventRecorder
        tokenListener.record(event)

        val state = secondary as EventState
        if (event is UpdateEvent) {
            state.applyUpdate(event)
        } else if (event is ValueEvent) {
            state.applyValue(event.value)
        }
    }

    /**
     * Arrays of up to 1024 frames are returned untouched. Longer ones go to the first supplied
     * trimmer, and if its result still exceeds 1024 the fallback decides. For example, 5000 frames
     * cut to 1500 go on to FallbackStackTrimmer, while 5000 cut to 800 are returned as they are.
     * An empty trimmer array makes trimmers[0] throw.
     */
    override fun trim(stackTraceArray: Array<StackTraceElement>): Array<StackTraceElement> {
        if (stackTraceArray.size <= 1024) {
            return stackTraceArray
        } else {
            var stackTraceElementArray = stackTraceArray

            val trimmers = primary as Array<StackTrimmer>
            // Only the first trimmer is consulted.
            for (i in 0 until 1) {
                val trimmer = trimmers[i]
                if (stackTraceElementArray.size <= 1024) {
                    break
                }
                stackTraceElementArray = trimmer.trim(stackTraceArray)
            }
            // This tests the running result, so the fallback runs only when the first trimmer
            // stayed above the limit.
            if (stackTraceElementArray.size > 1024) {
                val trimmer = secondary as FallbackStackTrimmer
                return trimmer.trim(stackTraceElementArray)
            }

            return stackTraceElementArray
        }
    }

    @Throws(
        InterruptedException::class,
        ExecutionException::class,
        JSONException::class
    )
    /**
     * Kind 1 sends pending reports once settings exist, and kind 2 deletes or sends cached reports
     * depending on a Boolean. Every other kind fetches settings on the network worker, caches them
     * and completes the settings task. The declared exceptions come from the blocking get and the
     * JSON write in that last branch.
     */
    override fun then(settingsJson: Any?): Task<*> {
        when (kind) {
            1 -> {
                // Null settings end with a completed null task rather than an error, so anything
                // chained after it still runs.
                if (settingsJson == null) {
                    Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null)
                    return Tasks.forResult(null)
                }
                val request = secondary as SendReportsRequest
                val controller = request.controller
                // Waits on both pending events and report sending; the session id in primary is
                // passed only for on-demand requests, otherwise null.
                return Tasks.whenAll(
                    Arrays.asList(
                        CrashController.pendingEventsTask(controller),
                        controller.reportingCoordinator.sendReports(
                            controller.workers.commonWorker,
                            if (request.onDemand) {
                                primary as String
                            } else {
                                null
                            }
                        )
                    )
                )
            }

            2 -> {
                // false means discard every cached report; true means open data collection and
                // send.
                val verificationEnabled = settingsJson as Boolean
                val controller = secondary as CrashController

                if (!verificationEnabled) {
                    if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                        Log.v("FirebaseCrashlytics", "Deleting cached crash reports...", null)
                    }

                    // Marker files are found through the controller's filter and deleted; the
                    // results of delete are ignored.
                    val markerFilter = CrashController.markerFilter
                    val markerFiles = FileStore.safeArrayToList(
                        (controller.fileStore.rootDir as File).listFiles(markerFilter)
                    ) as List<File>
                    for (file in markerFiles) {
                        file.delete()
                    }

                    // Next the regular, priority and native report directories of the report store
                    // are emptied.
                    val reportsFile = (controller.reportingCoordinator.reportPersistence as ReportPersistence).fileStore
                    ReportPersistence.deleteFiles(FileStore.safeArrayToList((reportsFile.reportsDir as File).listFiles()))
                    ReportPersistence.deleteFiles(
                        FileStore.safeArrayToList((reportsFile.priorityReportsDir as File).listFiles())
                    )
                    ReportPersistence.deleteFiles(
                        FileStore.safeArrayToList((reportsFile.nativeReportsDir as File).listFiles())
                    )

                    // Signals that unsent reports were handled, even though they were discarded
                    // rather than sent.
                    controller.unsentReportsHandled.trySetResult(null)

                    return Tasks.forResult(null)
                }

                if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                    Log.d("FirebaseCrashlytics", "Sending cached crash reports...", null)
                }

                val arbiter = controller.dataCollectionArbiter
                if (!verificationEnabled) {
                    throw IllegalStateException("An invalid data collection token was used.")
                }
                (arbiter.dataCollectionSource as TaskSource).trySetResult(null)

                val commonWorker = controller.workers.commonWorker
                // Sending continues on the common worker after the task in primary succeeds, with
                // a NativeBridge wrapping this handler as the next step.
                return (primary as Task<*>).onSuccessTask(commonWorker, NativeBridge(this))
            }

            else -> {
                // Blocks until WorkerCallable kind 1, wrapping this handler, returns the fetched
                // JSON or null; get rethrows a failure inside it as ExecutionException.
                val configData = (primary as Workers).networkWorker.executorService.submit(
                    WorkerCallable(1, this)
                ).get() as JSONObject?

                if (configData != null) {
                    val controller = secondary as SettingsController
                    // Parsing runs before caching so that its expiresAt value can be written into
                    // the cached JSON.
                    val settingsCreated = (controller.parser as SettingsParser).parse(configData)
                    val entity = settingsCreated.expiresAt
                    val configValueStore = controller.cachedSettingsIo as ExternalAppsHandler

                    if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                        Log.v("FirebaseCrashlytics", "Writing settings to cache file...", null)
                    }

                    var writer: FileWriter? = null
                    try {
                        // This changes configData itself, so both the cache file and the log below
                        // include expires_at.
                        configData.put("expires_at", entity)
                        writer = FileWriter(configValueStore.target as File)
                        writer.write(configData.toString())
                        writer.flush()
                    } catch (exception: Exception) {
                        Log.e("FirebaseCrashlytics", "Failed to cache settings", exception)
                    } finally {
                        // The writer is closed even after a failed write; a caching failure is
                        // only logged and loading goes on.
                        CommonUtils.closeOrLog(writer, "Failed to close settings writer.")
                    }
                    SettingsController.logSettings(configData, "Loaded settings: ")

                    val instanceId = (controller.settingsRequest as AppInfo).mInstance

                    val context = controller.context
                    // apply writes the instance id to private preferences in the background
                    // without blocking this thread.
                    val localEditor = context.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE).edit()
                    localEditor.putString("existing_instance_identifier", instanceId)
                    localEditor.apply()

                    (controller.settings as AtomicReference<Any?>).set(settingsCreated)
                    ((controller.settingsTask as AtomicReference<*>).get() as TaskSource).trySetResult(settingsCreated)
                }
                // The result is always a completed null task; fetched settings reach callers
                // through the settings reference and the settings task.
                return Tasks.forResult(null)
            }
        }
    }

    /**
     * Handles only getDeviceInfo and reports every other method as not implemented. The reply
     * holds Build fields, version data, system features, display metrics and a serial number.
     * Needs a PackageManager in primary and a WindowManager in secondary.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if ((call.method as String) == "getDeviceInfo") {
            val map = HashMap<String, Any>()
            map["board"] = Build.BOARD
            map["bootloader"] = Build.BOOTLOADER
            val brand = Build.BRAND
            map["brand"] = brand
            val device = Build.DEVICE
            map["device"] = device
            map["display"] = Build.DISPLAY
            val fingerprint = Build.FINGERPRINT
            map["fingerprint"] = fingerprint
            val hardware = Build.HARDWARE
            map["hardware"] = hardware
            map["host"] = Build.HOST
            map["id"] = Build.ID
            val manufacturer = Build.MANUFACTURER
            map["manufacturer"] = manufacturer
            val model = Build.MODEL
            map["model"] = model
            val product = Build.PRODUCT
            map["product"] = product
            map["supported32BitAbis"] = listOf(*Build.SUPPORTED_32_BIT_ABIS)
            map["supported64BitAbis"] = listOf(*Build.SUPPORTED_64_BIT_ABIS)
            map["supportedAbis"] = listOf(*Build.SUPPORTED_ABIS)
            map["tags"] = Build.TAGS
            map["type"] = Build.TYPE
            // Any emulator marker makes this false. && binds tighter than ||, so brand and device
            // must both start with generic for the first test; hardware "ranchu" alone is enough
            // for false.
            map["isPhysicalDevice"] = !(brand.startsWith("generic") && device.startsWith("generic") ||
                    fingerprint.startsWith("generic") ||
                    fingerprint.startsWith("unknown") ||
                    hardware.contains("goldfish") ||
                    hardware.contains("ranchu") ||
                    model.contains("google_sdk") ||
                    model.contains("Emulator") ||
                    model.contains("Android SDK built for x86") ||
                    manufacturer.contains("Genymotion") ||
                    product.contains("sdk") ||
                    product.contains("vbox86p") ||
                    product.contains("emulator") ||
                    product.contains("simulator"))

            val systemAvailableFeatures = (primary as PackageManager).systemAvailableFeatures
            // Feature entries with a null name, which describe only the OpenGL ES version, are
            // dropped.
            map["systemFeatures"] = systemAvailableFeatures.filter { it.name != null }.map { it.name }

            val versionMap = HashMap<String, Any>()
            val sdkInt = Build.VERSION.SDK_INT
            versionMap["baseOS"] = Build.VERSION.BASE_OS
            versionMap["previewSdkInt"] = Build.VERSION.PREVIEW_SDK_INT
            versionMap["securityPatch"] = Build.VERSION.SECURITY_PATCH
            versionMap["codename"] = Build.VERSION.CODENAME
            versionMap["incremental"] = Build.VERSION.INCREMENTAL
            versionMap["release"] = Build.VERSION.RELEASE
            versionMap["sdkInt"] = sdkInt
            map["version"] = versionMap

            val defaultDisplay = (secondary as WindowManager).defaultDisplay
            val metrics = DisplayMetrics()
            // Real metrics include the system bars, unlike getMetrics.
            defaultDisplay.getRealMetrics(metrics)
            val displayMap = HashMap<String, Any>()
            // Pixel sizes go out as doubles, while the dpi values stay floats.
            displayMap["widthPx"] = metrics.widthPixels.toDouble()
            displayMap["heightPx"] = metrics.heightPixels.toDouble()
            displayMap["xDpi"] = metrics.xdpi
            displayMap["yDpi"] = metrics.ydpi
            map["displayMetrics"] = displayMap

            // From API 26 the serial number requires a permission; without it SecurityException is
            // turned into "unknown".
            if (sdkInt >= Build.VERSION_CODES.O) {
                map["serialNumber"] = try {
                    Build.getSerial()
                } catch (e: SecurityException) {
                    "unknown"
                }
            } else {
                map["serialNumber"] = Build.SERIAL
            }
            result.success(map)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Each kind wraps another flow in one operator, and every collection runs that operator again
     * from the start.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            11 -> {
                // Runs the start action through a checked collector, then collects the upstream.
                val checkedCollector = CheckedCollector(collector, coroutineContext)
                try {
                    (primary as suspend FlowCollector<Any?>.() -> Unit).invoke(checkedCollector)
                } finally {
                    // Released even if the start action throws; the upstream is collected only
                    // after the action completed normally.
                    checkedCollector.release()
                }
                (secondary as Flow<Any?>).collect(collector)
            }

            12 -> {
                // Collects the upstream and hands a caught failure to the error action.
                val cause = FlowErrors.catchUpstream(primary as Flow<Any?>, collector)
                // A null cause means the upstream finished normally, so the error action is
                // skipped.
                if (cause != null) {
                    (secondary as suspend FlowCollector<Any?>.(Throwable) -> Unit).invoke(collector, cause)
                }
            }

            13 -> {
                // Each collection gets a new ObjectRef, so state does not carry over between
                // collectors.
                val refCollector = RefCollector(ObjectRef(), collector, secondary as suspend (Any?, Any?) -> Any?)
                (primary as TaskHandler).collect(refCollector)
            }

            else -> {
                // The collector aborts the upstream by throwing; only its own abort is swallowed.
                val whileCollector = WhileCollector(secondary as suspend (Any?) -> Boolean, collector)
                try {
                    (primary as TaskHandler).collect(whileCollector)
                } catch (e: AbortException) {
                    // Comparing by identity lets an abort raised by a downstream operator pass
                    // through this one to the collector that owns it.
                    if (e.owner !== whileCollector) {
                        throw e
                    }
                }
            }
        }
    }
}
