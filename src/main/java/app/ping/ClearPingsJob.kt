package app.ping

import io.flutter.plugin.common.MethodChannel

// Answers StorePingJob once the settings are stored; the pings Dart measured before are stale then.
class ClearPingsJob(
    private val result: MethodChannel.Result,
) {
    operator fun invoke() = result.success(null)
}
