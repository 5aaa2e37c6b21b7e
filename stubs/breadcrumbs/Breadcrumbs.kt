// Stands in for Crashlytics' breadcrumb handler and core log: each breadcrumb is written on the core's
// background queue as "<ms since start> <text>".
package breadcrumbs

import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AnalyticsReceiver(@JvmField val breadcrumbStore: BreadcrumbStore)

class BreadcrumbStore {
    @JvmField
    val startTime = System.currentTimeMillis()

    @JvmField
    val executor = BackgroundWorker()

    @JvmField
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())
}

class BackgroundWorker {
    @JvmField
    val queue: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r).apply { isDaemon = true } }
}

/** Kind 1 writes the breadcrumb to the store's log. */
class BreadcrumbTask(
    private val store: BreadcrumbStore,
    private val elapsed: Long,
    private val text: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind == 1) store.log.add("$elapsed $text")
    }
}
