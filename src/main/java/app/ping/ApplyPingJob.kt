package app.ping

import io.flutter.plugin.common.MethodChannel

// Answers SubscriptionPingJob: the delay in ms, -1 when unreachable.
class ApplyPingJob(
    private val result: MethodChannel.Result,
    private val delay: Long,
) {
    operator fun invoke() = result.success(delay.toInt())
}
