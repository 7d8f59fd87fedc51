/*
 * Finishes a discovery request: it passes the services to the Flutter result, or sends a
 * stale_session error when the session's connectEpoch has changed since the request.
 */
package app.ble2

class ServicesDiscoveredCallback(private val session: DeviceSession, private val epoch: Long, private val result: io.flutter.plugin.common.MethodChannel.Result) : messaging.functional.Callback {
    override fun invoke(services: Any?) {
        if (session.connectEpoch != epoch) {
            result.error("stale_session", "Stale discovery session for epoch $epoch", null)
        } else {
            result.success(services)
        }
    }
}
