// Stands in for kotlinx.coroutines' internal SafeCollector (checked emission) and AbortFlowException.
package flowinternal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

class CheckedCollector(private val collector: FlowCollector<Any?>, private val context: CoroutineContext) : FlowCollector<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow invariant is violated: emission after the collector was released" }
        check(currentCoroutineContext()[Job] === context[Job]) {
            "Flow invariant is violated: emission from another coroutine is detected"
        }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}

/** Thrown by a collector to stop its upstream; owner tells which collector threw it. */
class AbortException(@JvmField val owner: Any) : Exception("Flow was aborted, no more elements needed")
