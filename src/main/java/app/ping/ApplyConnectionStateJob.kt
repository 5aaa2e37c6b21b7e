package app.ping

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

// Answers SinglePingJob: whether the server was reached.
class ApplyConnectionStateJob(
    private val result: MethodChannel.Result,
    private val connection: Ref.BooleanRef,
) {
    operator fun invoke() = result.success(connection.element)
}
