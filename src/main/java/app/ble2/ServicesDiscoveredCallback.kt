package app.ble2

class ServicesDiscoveredCallback(private val session: DeviceSession, epoch: Long, private val result: k4.o_2) : (List<String>) -> Unit {
    private val epoch = epoch
    override fun invoke(services: List<String>) {
        // The epoch is checked again on completion, since a reconnect may have started after
        // queuing.
        if (session.connectEpoch != epoch) {
            result.error("stale_session", "Stale discovery session for epoch $epoch", null)
        } else {
            result.success(services)
        }
    }
}
