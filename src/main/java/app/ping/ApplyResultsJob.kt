/*
 * Sends the collected ping results back over the method channel.
 */
package app.ping

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

// Answers BatchPingJob: remarks to reachable.
class ApplyResultsJob(
    private val results: ConcurrentHashMap<String, Boolean>,
    private val result: MethodChannel.Result,
) {
    /**
     * Replies with a copy taken now, not the live map.
     */
    operator fun invoke() = result.success(HashMap(results))
}
