package app.ble2

/** Retries the connect of [session] after a backoff or cooldown delay. */
class ReconnectRunnable(private val session: DeviceSession, private val shouldRestore: Boolean) : Runnable {
    override fun run() {
        // A newer retry, a fresh connect or a manual disconnect supersedes this one.
        if (session.reconnectRunnable !== this || session.manualDisconnect) return
        session.reconnectRunnable = null
        // The cooldown path leaves the session "connecting", which connect() would answer as busy.
        if (session.state == "connecting") session.state = "disconnected"
        // connect() zeroes the attempt count; it is kept so the backoff goes on doubling.
        val attempt = session.reconnectAttempt
        NativeBleManager.connect(session.deviceId, session.deviceName, shouldRestore)
        session.reconnectAttempt = attempt
    }
}
