// Stands in for Kotlin's internal Result.throwOnFailure on the value a continuation is resumed with.
package outcomes

object ResultChecks {
    /** Throws the exception of a failed Result (how continuations.ContinuationBase passes a failure). */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}
