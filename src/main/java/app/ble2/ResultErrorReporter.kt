package app.ble2

import io.flutter.plugin.common.MethodChannel

/** Answers a failed service discovery with its message. */
class ResultErrorReporter(private val result: MethodChannel.Result) : messaging.functional.Callback {
    override fun invoke(value: Any?) = result.error("discover_failed", value as String?, null)
}
