/*
 * Runs block once with receiver and itself as the continuation, then completes with the value it
 * is resumed with. It keeps its step in label, and its constructor rejects any completion whose
 * context is not EmptyCoroutineContext.
 */
package app.coroutines

import continuations.RestrictedContinuationBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.functions.Function2
import outcomes.ResultChecks

public class RestrictedSuspendLambda(
    val block: Function2<Any?, Continuation<Any>, Any?>,
    completion: Continuation<Any?>,
    val receiver: Continuation<Any?>,
) : RestrictedContinuationBase(completion) {

    /**
     * 0 before the first run, 1 while waiting for resumption, 2 once done; any later call raises
     * an error.
     */
    var label = 0

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    override fun invokeSuspend(result: Any?): Any? = when (label) {
        0 -> {
            label = 1
            ResultChecks.throwOnFailure(result)
            // Failed input is rethrown before block runs. The block's return value is this step's
            // result.
            block.invoke(receiver, this)
        }
        1 -> {
            label = 2
            ResultChecks.throwOnFailure(result)
            result
        }
        else -> error("This coroutine had already completed")
    }

    init {
        // Throws IllegalArgumentException at construction, so an instance with a non-empty context
        // cannot be created.
        require(completion.context === EmptyCoroutineContext) {
            "Coroutines with restricted suspension must have EmptyCoroutineContext"
        }
    }
}
