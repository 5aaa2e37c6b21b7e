// Stands in for kotlinx.coroutines' running-reduce collector: the holder (a Kotlin ObjectRef) keeps the running value.
package collectors

import blocks.EachAction
import flows.DataCollector
import kotlin.jvm.internal.Ref.ObjectRef

class RefCollector(private val holder: ObjectRef<Any?>, private val collector: DataCollector, private val action: EachAction) : DataCollector {
    override suspend fun emit(value: Any?) {
        holder.element = action.run(holder.element, value)
        collector.emit(holder.element)
    }
}
