// Stands in for Kotlin's internal BaseContinuationImpl / ContinuationImpl / RestrictedContinuationImpl.
package continuations

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** resumeWith runs invokeSuspend and hands its outcome to completion unless it suspended. */
abstract class ContinuationBase(
    val completion: Continuation<Any?>,
    override val context: CoroutineContext,
) : Continuation<Any?> {

    /** result is the resumed value, or the failed Result itself (see outcomes.ResultChecks). */
    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(if (result.isFailure) result else result.getOrNull())
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion.resumeWith(outcome)
    }
}

abstract class RestrictedContinuationBase(completion: Continuation<Any?>) :
    ContinuationBase(completion, EmptyCoroutineContext)
