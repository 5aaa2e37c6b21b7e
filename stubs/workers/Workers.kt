// Stands in for Crashlytics' workers: the common executor and the network worker.
package workers

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class Workers(@JvmField val commonWorker: Executor, network: ExecutorService) {
    @JvmField
    val networkWorker = NetworkWorker(network)
}

class NetworkWorker(@JvmField val executorService: ExecutorService)
