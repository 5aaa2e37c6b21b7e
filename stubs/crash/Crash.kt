// Stands in for Crashlytics' controller, report sending, data-collection arbiter, settings-fetch callable
// and CommonUtils (a crash-reporting service: reports are "sent" by recording their names).
package crash

import android.util.Log
import app.auth.TaskHandler
import app.bridge.NativeBridge
import java.io.Closeable
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import persistence.FileStore
import persistence.ReportPersistence
import request.HttpRequest
import settings.SettingsController
import tasks.Task
import tasks.TaskSource
import tasks.Tasks
import workers.Workers

class CrashController(@JvmField val fileStore: FileStore, @JvmField val workers: Workers) {
    @JvmField
    val reportingCoordinator = ReportCoordinator(ReportPersistence(fileStore))

    @JvmField
    val unsentReportsHandled = TaskSource()

    @JvmField
    val dataCollectionArbiter = DataCollectionArbiter()

    /** Timestamps of the app-exception events handed to analytics. */
    @JvmField
    val appExceptionEvents: MutableList<Long> = Collections.synchronizedList(ArrayList())

    companion object {
        /** App-exception marker files: ".ae" followed by the time of the exception. */
        @JvmField
        val markerFilter = FilenameFilter { _, name -> name.startsWith(".ae") }

        /** Logs one app-exception event per marker file and deletes the file. */
        @JvmStatic
        fun pendingEventsTask(controller: CrashController): Task<*> {
            for (f in FileStore.safeArrayToList(controller.fileStore.rootDir.listFiles(markerFilter))) {
                f.name.substring(3).toLongOrNull()?.let { controller.appExceptionEvents.add(it) }
                f.delete()
            }
            return Tasks.forResult(null)
        }
    }
}

class DataCollectionArbiter {
    @JvmField
    val dataCollectionSource = TaskSource()
}

class SendReportsRequest(@JvmField val controller: CrashController, @JvmField val onDemand: Boolean)

/** Sends the finalized reports (all, or only the given session's) on the executor, deleting each sent one. */
class ReportCoordinator(@JvmField val reportPersistence: ReportPersistence) {
    @JvmField
    val sent: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun sendReports(executor: Executor, sessionId: String?): Task<*> {
        val done = TaskSource()
        executor.execute {
            val fs = reportPersistence.fileStore
            for (dir in listOf(fs.priorityReportsDir, fs.reportsDir, fs.nativeReportsDir)) {
                for (f in FileStore.safeArrayToList(dir.listFiles())) {
                    if (sessionId == null || f.name == sessionId) {
                        sent.add(f.name)
                        f.deleteRecursively()
                    }
                }
            }
            done.trySetResult(null)
        }
        return done.task
    }
}

/** Kind 1: fetches the settings of the owner's SettingsController from its settings call's URL. */
class WorkerCallable(private val kind: Int, private val owner: Any?) : Callable<Any?> {
    override fun call(): Any? {
        val controller = (owner as TaskHandler).secondary as SettingsController
        val spi: NativeBridge = controller.settingsSpiCall
        return try {
            val request = HttpRequest(spi.target as String, NativeBridge.buildAppInfoMap(controller.settingsRequest))
            NativeBridge.addAppHeaders(request, controller.settingsRequest)
            spi.parseSettingsResponse(request.execute())
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", "Settings request failed.", e)
            null
        }
    }
}

object CommonUtils {
    @JvmStatic
    fun closeOrLog(closeable: Closeable?, message: String) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: IOException) {
                Log.e("FirebaseCrashlytics", message, e)
            }
        }
    }

    @JvmStatic
    fun readFully(input: InputStream): String = input.readBytes().toString(Charsets.UTF_8)
}
