package app.ping

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

// Answers BatchPingJob: remarks to reachable.
class ApplyResultsJob(
    private val results: ConcurrentHashMap<String, Boolean>,
    private val scope: MethodChannel.Result,
) {
    operator fun invoke() = scope.success(HashMap(results))
}
