// Stands in for kotlinx.coroutines' running-reduce collector: the holder (a Kotlin ObjectRef) keeps the running value.
package collectors

import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.flow.FlowCollector

/** action gets the running value (null at first) and the new value, and returns the new running value. */
class RefCollector(private val holder: ObjectRef<Any?>, private val collector: FlowCollector<Any?>, private val action: suspend (Any?, Any?) -> Any?) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        holder.element = action(holder.element, value)
        collector.emit(holder.element)
    }
}
