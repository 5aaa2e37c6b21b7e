// Stands in for kotlinx.coroutines' Flow pieces that TaskHandler names (Flow, FlowCollector, the flow { }
// builder and catch's upstream collection); kotlinx's own are generic or internal.
package flows

fun interface DataCollector {
    suspend fun emit(value: Any?)
}

interface DataFlow {
    suspend fun collect(collector: DataCollector)
}

/** flow { ... }: each collection runs the block with the collector as receiver. */
class DataFlowImpl(private val block: suspend DataCollector.() -> Unit) : DataFlow {
    override suspend fun collect(collector: DataCollector) = collector.block()
}

object FlowErrors {
    /** Collects flow into collector; returns the upstream's failure, rethrows the downstream's, null when done. */
    suspend fun catchUpstream(flow: DataFlow, collector: DataCollector): Throwable? {
        var downstream: Throwable? = null
        try {
            flow.collect { value ->
                try {
                    collector.emit(value)
                } catch (e: Throwable) {
                    downstream = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            if (e === downstream) throw e
            return e
        }
        return null
    }
}
