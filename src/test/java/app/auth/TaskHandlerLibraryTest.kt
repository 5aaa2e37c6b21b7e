/*
 * Exercises TaskHandler through its many constructor shapes, each filling a different role: stack
 * trimming, event dispatch to a recorder and a state holder, flow operators, crash report sending,
 * settings fetching and a device-info method channel. Each test builds the collaborators it needs
 * from temporary directories, a local HTTP server or Robolectric's application and package
 * manager. The assertions then read those collaborators' recorded state rather than anything
 * inside TaskHandler. Two helpers are shared: one collects a flow handler's output into a list,
 * the other supplies a Workers pair for the crash and settings tests.
 */
package app.auth

import android.content.Context
import android.content.pm.FeatureInfo
import app.bridge.NativeBridge
import app.bridge2.ExternalAppsHandler
import app.routing.RouteRuleHandler
import com.sun.net.httpserver.HttpServer
import crash.*
import events.Event
import eventsink.*
import io.flutter.plugin.common.*
import java.io.*
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import persistence.FileStore
import recording.EventRecorder
import settings.*
import sources.SettingsSource
import stacktrace.StackTrimmer
import state.EventState
import tasks.*
import workers.Workers

@RunWith(RobolectricTestRunner::class)
class TaskHandlerLibraryTest {
    /**
     * Runs the flow to completion on the calling thread, so the returned list holds every emitted
     * value in emission order.
     */
    private fun collected(flow: TaskHandler) = ArrayList<Any?>().also { runBlocking { flow.collect(FlowCollector { v -> it.add(v) }) } }
    /**
     * The first executor runs each task at once on the caller's thread; the second runs tasks on a
     * single background thread.
     */
    private fun workers() = Workers({ it.run() }, Executors.newSingleThreadExecutor())

    @Test
    fun trimAndEvents() {
        // Line numbers 0 to 1499 make every frame distinct, so the identity checks below can tell
        // which frames survived.
        val frames = Array(1500) { StackTraceElement("C", "m$it", null, it) }
        val trimmer = TaskHandler(arrayOf(StackTrimmer { it }))
        val trimmed = trimmer.trim(frames)
        // The trimmed array keeps 1024 frames: the first 512 (indices 0 to 511) and the last 512
        // (988 to 1499), so position 512 holds frame 988.
        assertEquals(listOf(1024, frames[511], frames[988]), listOf(trimmed.size, trimmed[511], trimmed[512]))
        // An array already at the limit comes back as the very same instance.
        assertSame(trimmed, trimmer.trim(trimmed))
        val events = TaskHandler(15)
        listOf(UpdateEvent("k", 1), ValueEvent(5), Event()).forEach { events.dispatchEvent(it) }
        val recorded = (events.primary as EventRecorder).events
        // The recorder starts with EventSink.INITIAL, then adds one entry per dispatched event,
        // giving 4 in all.
        assertEquals(listOf(EventSink.INITIAL, 4), listOf(recorded[0], recorded.size))
        val state = events.secondary as EventState
        // The update event adds a map entry and the value event sets the current value; the plain
        // Event changes neither.
        assertEquals(listOf(mapOf("k" to 1), 5), listOf(state.entries, state.current))
    }

    @Test
    fun collectKinds() {
        val start: suspend FlowCollector<Any?>.() -> Unit = { emit(0) }
        // The start block emits 0 before the three upstream values.
        val upstream = TaskHandler(flow { emit(1); emit(2); emit(3) }, 11, start)
        assertEquals(listOf(0, 1, 2, 3), collected(upstream))
        val onError: suspend FlowCollector<Any?>.(Throwable) -> Unit = { emit("caught " + it.message) }
        // The error handler sees the IOException after 1 has been emitted, and emits its own value
        // in place of failing the flow.
        assertEquals(listOf(1, "caught x"), collected(TaskHandler(flow<Any?> { emit(1); throw IOException("x") }, onError, 12, false)))
        val sum: suspend (Any?, Any?) -> Any? = { acc, v -> (acc as Int? ?: 0) + v as Int }
        // Running sums over 0, 1, 2, 3, treating a null accumulator as 0, give 0, 1, 3, 6.
        val sums = TaskHandler(upstream, sum, 13, false)
        assertEquals(listOf(0, 1, 3, 6), collected(sums))
        // A second collection yields the same sums, so no accumulator carries over between
        // collections.
        assertEquals(listOf(0, 1, 3, 6), collected(sums))
        val below2: suspend (Any?) -> Boolean = { (it as Int) < 2 }
        // Only 0 and 1 satisfy the below-2 predicate.
        assertEquals(listOf(0, 1), collected(TaskHandler(upstream, below2, 14, false)))
    }

    @Test
    fun thenSendsReports() {
        val fs = FileStore(Files.createTempDirectory("crash").toFile())
        val controller = CrashController(fs, workers())
        // Creates a marker file named .ae123; its digits are what the controller later reports as
        // 123.
        TaskHandler(".ae123", fs, 0, false).createMarkerFile()
        listOf("s1", "s2").forEach { File(fs.reportsDir, it).createNewFile() }
        // With no request, the continuation yields a null result.
        assertNull(TaskHandler(null, 1, "s1").then(null).result)
        // Sends only report s1, the session named by the third argument, and records the marker's
        // 123.
        TaskHandler(SendReportsRequest(controller, true), 1, "s1").then(Any())
        assertEquals(listOf(listOf("s1"), listOf(123L)), listOf(controller.reportingCoordinator.sent, controller.appExceptionEvents))

        TaskHandler(".ae7", fs, 0, false).createMarkerFile()
        val settings = Tasks.forResult(RouteRuleHandler().parseSettings(object : SettingsSource {}, JSONObject("{\"features\":{}}")))
        // With parsed settings and true, the remaining report s2 is sent and marker 7 is recorded,
        // which completes unsentReportsHandled.
        val sent = TaskHandler(settings, controller, 2, false).then(true)
        assertTrue(sent.isComplete && sent.exception == null && controller.unsentReportsHandled.task.isComplete)
        assertEquals(listOf(listOf("s1", "s2"), listOf(123L, 7L)), listOf(controller.reportingCoordinator.sent, controller.appExceptionEvents))

        TaskHandler(".ae8", fs, 0, false).createMarkerFile()
        File(fs.nativeReportsDir, "s3").createNewFile()
        // Passing false is expected to remove every marker file and every native report, as the
        // count below checks.
        TaskHandler(settings, controller, 2, false).then(false)
        assertEquals(0, fs.rootDir.list(CrashController.markerFilter)!!.size + fs.nativeReportsDir.list()!!.size)
    }

    @Test
    fun thenFetchesAndCachesSettings() {
        // Port 0 lets the system pick a free port, which is read back to build the endpoint URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var installId: String? = null
        // Captures the installation id header, then answers with a minimal settings body.
        server.createContext("/s") { ex ->
            installId = ex.requestHeaders.getFirst("X-CRASHLYTICS-INSTALLATION-ID")
            ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("{\"features\":{}}".toByteArray()) }
        }
        server.start()
        try {
            val context = RuntimeEnvironment.getApplication()
            val cache = File(Files.createTempDirectory("settings").toFile(), "settings.json")
            val info = AppInfo("1:app", "m", "b", "d", { InstallIds("iid") }, "inst", "1.0", "1", 1)
            val controller = SettingsController(context, info, parsing.SettingsParser(object : SettingsSource {}, RouteRuleHandler()),
                ExternalAppsHandler(cache), NativeBridge("http://127.0.0.1:${server.address.port}/s"))
            // Triggers the settings fetch against the local server.
            TaskHandler(workers(), controller, 3, false).then(null)
            val settings = controller.settings.get()!!
            // The loaded settings object is the same one exposed as the settings task's result.
            assertSame(settings, (controller.settingsTask.get() as TaskSource).task.result)
            assertEquals("iid", installId)
            // The response is written to the cache file with the same expiry.
            assertEquals(settings.expiresAt, ExternalAppsHandler(cache).readCachedSettings()!!.getLong("expires_at"))
            // The instance identifier from AppInfo is persisted in shared preferences.
            assertEquals("inst", context.getSharedPreferences("com.google.firebase.crashlytics", 0).getString("existing_instance_identifier", null))
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun deviceInfo() {
        val context = RuntimeEnvironment.getApplication()
        // Only named features are reported, so the wifi entry is the single expected item.
        shadowOf(context.packageManager).addSystemAvailableFeature(FeatureInfo().apply { name = "android.hardware.wifi" })
        shadowOf(context.packageManager).addSystemAvailableFeature(FeatureInfo()) // unnamed (GL ES version)
        val replies = ArrayList<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(r: Any?) { replies.add(r) }
            override fun error(c: String, m: String?, d: Any?) {}
            override fun notImplemented() { replies.add("notImplemented") }
        }
        val handler = TaskHandler(context.packageManager, context.getSystemService(Context.WINDOW_SERVICE), 0, false)
        handler.onMethodCall(MethodCall("getDeviceInfo", null), result)
        handler.onMethodCall(MethodCall("other", null), result)
        val map = replies[0] as Map<*, *>
        // The test expects the Robolectric environment to count as a physical device reporting SDK
        // 35.
        assertEquals(listOf(true, listOf("android.hardware.wifi"), 35),
            listOf(map["isPhysicalDevice"], map["systemFeatures"], (map["version"] as Map<*, *>)["sdkInt"]))
        // An unknown method name falls through to notImplemented.
        assertEquals("notImplemented", replies[1])
    }
}
