// Stands in for Crashlytics' stack trace trimming strategies.
package stacktrace

fun interface StackTrimmer {
    fun trim(stackTraceArray: Array<StackTraceElement>): Array<StackTraceElement>
}

interface StackTraceTrimmer {
    fun trimStackTrace(stackTrace: Array<StackTraceElement?>): Array<StackTraceElement?>
}
