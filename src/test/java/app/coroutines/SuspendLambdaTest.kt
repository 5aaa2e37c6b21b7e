/*
 * Drives SuspendLambda and RestrictedSuspendLambda by hand through resumeWith, with Recorder
 * continuations capturing what reaches the completion. Both kinds must run their block only on the
 * first resume and pass the next resumed value to the completion. Any later resume must reach the
 * completion as an IllegalStateException. A failure resume goes to the completion as that failure,
 * and the restricted kind refuses a completion whose context is not empty.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineName
import org.junit.Assert.*
import org.junit.Test

// Java's view of a Kotlin lambda, as the classes take it.
@Suppress("UNCHECKED_CAST")
private fun fn(f: (Any?, Continuation<Any>) -> Any?) = f as kotlin.jvm.functions.Function2<Any?, Continuation<Any>, Any?>

class SuspendLambdaTest {
    // A continuation that stores every result it is resumed with, in order.
    private class Recorder(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        val results = mutableListOf<Result<Any?>>()
        override fun resumeWith(result: Result<Any?>) {
            results += result
        }
    }

    @Test
    fun runsTheBlockOnceThenHandsOnTheResumedValue() {
        for (restricted in listOf(false, true)) {
            val done = Recorder()
            val receiver = Recorder()
            var runs = 0
            // The block checks that the receiver arrives as its first argument, then suspends, so
            // nothing completes yet.
            val block = fn { r, _ -> runs++; assertSame(receiver, r); COROUTINE_SUSPENDED }
            val lambda: Continuation<Any?> = if (restricted) RestrictedSuspendLambda(block, done, receiver)
                else SuspendLambda(done, EmptyCoroutineContext, block, receiver)
            lambda.resumeWith(Result.success(Unit))
            assertTrue(done.results.isEmpty())
            // This resume is taken as the block's result and passed on to the completion.
            lambda.resumeWith(Result.success("v"))
            // A resume after completion reaches the completion as an IllegalStateException.
            lambda.resumeWith(Result.success("again"))
            assertEquals(1, runs)
            assertEquals("v", done.results[0].getOrNull())
            assertTrue(done.results[1].exceptionOrNull() is IllegalStateException)
        }
        val failed = Recorder()
        SuspendLambda(failed, EmptyCoroutineContext, fn { _, _ -> COROUTINE_SUSPENDED }, Recorder()).run {
            resumeWith(Result.success(Unit))
            // A failure after the block has suspended reaches the completion as that same failure.
            resumeWith(Result.failure(IllegalArgumentException("no")))
        }
        assertEquals("no", failed.results.single().exceptionOrNull()!!.message)
        assertThrows(IllegalArgumentException::class.java) {
            // A completion with a non-empty context such as CoroutineName is rejected at
            // construction.
            RestrictedSuspendLambda(fn { _, _ -> null }, Recorder(CoroutineName("x")), Recorder())
        }
    }
}
