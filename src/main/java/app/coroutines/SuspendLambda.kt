/*
 * Follows the same two-step label machine as RestrictedSuspendLambda, but it passes a caller-given
 * context to ContinuationBase and does not check that context.
 */
package app.coroutines

import continuations.ContinuationBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function2
import outcomes.ResultChecks

class SuspendLambda(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    val block: Function2<Any?, Continuation<Any>, Any?>,
    val receiver: Continuation<Any?>,
) : ContinuationBase(completion, context) {

    /**
     * 0 before block runs, 1 while awaiting resumption, 2 when finished; a third call throws.
     */
    var label = 0

    override fun invokeSuspend(result: Any?): Any? =
        when (label) {
            0 -> {
                label = 1
                ResultChecks.throwOnFailure(result)
                // The receiver and this continuation are passed, so block resumes here and label 1
                // then returns the resumed value.
                block.invoke(receiver, this)
            }
            1 -> {
                label = 2
                ResultChecks.throwOnFailure(result)
                result
            }
            else -> error("This coroutine had already completed")
        }
}
