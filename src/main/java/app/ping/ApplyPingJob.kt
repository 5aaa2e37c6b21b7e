package app.ping

import io.flutter.plugin.common.MethodChannel

// Answers SubscriptionPingJob: the delay in ms, -1 when unreachable.
class ApplyPingJob(
    private val scope: MethodChannel.Result,
    private val delay: Long,
) {
    operator fun invoke() = scope.success(delay.toInt())
}
