// Stands in for kotlinx.coroutines' takeWhile collector: passes values on while the action holds.
package flowops

import flowinternal.AbortException
import kotlinx.coroutines.flow.FlowCollector

class WhileCollector(private val action: suspend (Any?) -> Boolean, private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (action(value)) collector.emit(value) else throw AbortException(this)
    }
}
