// Stands in for Play services' Task API (Task, TaskCompletionSource, Tasks, SuccessContinuation): called members only.
package tasks

import async.StateListener
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

/** A result (or failure) that comes later; what waits on it runs once it is set. */
class Task<T> {
    private var done = false
    private var value: Any? = null
    private var failure: Exception? = null
    private val waiting = ArrayList<Runnable>()

    val isComplete: Boolean get() = synchronized(this) { done }
    val exception: Exception? get() = synchronized(this) { failure }

    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = synchronized(this) {
            check(done) { "Task is not yet complete" }
            failure?.let { throw RuntimeException(it) }
            value as T
        }

    internal fun finish(v: Any?, e: Exception?): Boolean {
        val run: List<Runnable>
        synchronized(this) {
            if (done) return false
            done = true; value = v; failure = e
            run = ArrayList(waiting); waiting.clear()
        }
        run.forEach { it.run() }
        return true
    }

    internal fun whenDone(r: Runnable) {
        synchronized(this) { if (!done) { waiting.add(r); return } }
        r.run()
    }

    /** On success, runs the continuation on executor and follows the task it returns; a failure passes on. */
    fun onSuccessTask(executor: Executor, continuation: StateListener): Task<Any?> {
        val next = TaskSource()
        whenDone {
            executor.execute {
                val e = exception
                if (e != null) next.trySetException(e) else try {
                    val t = continuation.onAppSettingsAndICDRFound(value)
                    t.whenDone { next.task.finish(t.value, t.failure) }
                } catch (x: Exception) {
                    next.trySetException(x)
                }
            }
        }
        return next.task
    }
}

/** The side that completes a task. */
class TaskSource {
    @JvmField
    val task = Task<Any?>()

    fun trySetResult(v: Any?): Boolean = task.finish(v, null)

    fun trySetException(e: Exception): Boolean = task.finish(null, e)
}

object Tasks {
    @JvmStatic
    fun <T> forResult(v: T): Task<T> = Task<T>().also { it.finish(v, null) }

    /** Completes when every task has; fails with the first failure among them. */
    @JvmStatic
    fun whenAll(tasks: Collection<Task<*>>): Task<Any?> {
        val all = TaskSource()
        val left = AtomicInteger(tasks.size)
        if (tasks.isEmpty()) all.trySetResult(null)
        for (t in tasks) t.whenDone {
            if (left.decrementAndGet() == 0) {
                val e = tasks.firstNotNullOfOrNull { it.exception }
                if (e != null) all.trySetException(e) else all.trySetResult(null)
            }
        }
        return all.task
    }
}

/** SuccessContinuation as the settings fetch and the crash-time send implement it. */
interface TaskContinuation {
    fun then(settingsJson: Any?): Task<*>
}

/** SuccessContinuation as the upload confirmation implements it. */
interface SuccessHandler {
    fun confirmUpload(o: Any?): Task<Boolean>
}
