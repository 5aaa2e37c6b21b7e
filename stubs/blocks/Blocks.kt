// Stands in for the blocks kotlinx.coroutines' flow operators take (onStart, runningReduce, takeWhile).
package blocks

import flows.DataCollector

fun interface StartAction {
    suspend fun run(collector: DataCollector)
}

/** Gets the running value (null at first) and the new value; returns the new running value. */
fun interface EachAction {
    suspend fun run(previous: Any?, value: Any?): Any?
}

fun interface WhileAction {
    suspend fun test(value: Any?): Boolean
}
