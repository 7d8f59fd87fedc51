/*
 * Runs deferred service discovery for one connection. It first clears the session's
 * pending-runnable slot. It then queues a discovery operation and pumps the queue only if the
 * session still has the captured epoch, the same BluetoothGatt object and the "connected" state.
 * Otherwise, or when the transport was marked lost for this epoch, it clears discoveryInFlight and
 * fails the Flutter result with an error code.
 */
package app.ble2

import android.bluetooth.BluetoothGatt
import android.util.Log

class DiscoverServicesRunnable(private val session: DeviceSession, private val epoch: Long, private val gatt: BluetoothGatt, private val result: io.flutter.plugin.common.MethodChannel.Result, private val deviceId: String, private val delayMs: Long) : Runnable {
    override fun run() {
        session.pendingDiscoveryRunnable = null
        if (session.connectEpoch == this.epoch && session.gatt == gatt && session.state == "connected") {
            if (session.transportLostDiscoveryEpoch == this.epoch) {
                session.discoveryInFlight = false
                result.error("discover_transport_lost", "Native transport lost for current discovery session", null)
                return
            }
            Log.i("NativeBLE", "discoverServices start device=$deviceId epoch=${this.epoch} delay=${this.delayMs}ms")
            session.operationQueue.add(ServiceDiscoveryOperation(ServicesDiscoveredCallback(session, this.epoch, result), ResultErrorReporter(result)))
            NativeBleManager.pumpQueue(session)
            return
        }
        session.discoveryInFlight = false
        result.error("stale_session", "Stale discovery session for epoch ${this.epoch}", null)
    }
}
