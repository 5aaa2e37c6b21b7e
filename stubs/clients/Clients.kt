// Stands in for a remote-values client: code 0 of a setup result delivers its defaults to the receiver,
// other codes go to its failure handler.
package clients

import java.util.function.BiConsumer
import status.MenuResult

interface ResultHandler {
    fun handleResult(menuResult: MenuResult)
}

fun interface FailureHandler {
    fun onFailure(result: MenuResult)
}

class RemoteClient(private val defaults: Map<String, Any?>, private val receiver: BiConsumer<Throwable?, Any?>) {
    @JvmField
    var failureHandler: FailureHandler? = null

    fun defaultValues(): Map<String, Any?> = HashMap(defaults)

    fun dispatch(error: Throwable?, values: Any?) = receiver.accept(error, values)
}
