// Stands in for Crashlytics' middle-out fallback (keeps the first and last 512 of 1024 frames); the
// middle-out strategy itself is RouteRuleHandler.trimStackTrace.
package trimming

import app.routing.RouteRuleHandler

class FallbackStackTrimmer {
    @Suppress("UNCHECKED_CAST")
    fun trim(stackTrace: Array<StackTraceElement>): Array<StackTraceElement> =
        RouteRuleHandler().trimStackTrace(stackTrace as Array<StackTraceElement?>) as Array<StackTraceElement>
}
