// Stands in for kotlinx.coroutines' takeWhile collector: passes values on while the action holds.
package flowops

import blocks.WhileAction
import flowinternal.AbortException
import flows.DataCollector

class WhileCollector(private val action: WhileAction, private val collector: DataCollector) : DataCollector {
    override suspend fun emit(value: Any?) {
        if (action.test(value)) collector.emit(value) else throw AbortException(this)
    }
}
