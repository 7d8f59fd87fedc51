/*
 * Holds the mutable state for one device connection: the GATT handle and its callback, the state
 * string, reconnect fields, a queue of pending GATT operations with the one now running,
 * notification counts, discovered services and buffered packets. connectEpoch tags each
 * connection. Deferred work such as DiscoverServicesRunnable captures the epoch and checks it
 * before acting, so work from an earlier connection is refused. transportLostDiscoveryEpoch starts
 * at -1, so it cannot match the default epoch of 0.
 */
package app.ble2

import android.bluetooth.BluetoothGatt
import java.util.ArrayDeque

data class DeviceSession(
    val deviceId: String,
    var deviceName: String,
    var callback: NativeGattCallback? = null,
    var gatt: BluetoothGatt? = null,
    var state: String = "disconnected",
    var shouldRestore: Boolean = false,
    var manualDisconnect: Boolean = false,
    var reconnectAttempt: Int = 0,
    var reconnectRunnable: Runnable? = null,
    val operationQueue: ArrayDeque<PendingOperation> = ArrayDeque(),
    @JvmField var currentOperation: PendingOperation? = null,
    val notificationRefCounts: MutableMap<String, Int> = mutableMapOf(),
    var discoveredServices: List<android.bluetooth.BluetoothGattService> = emptyList(),
    var myNodeNum: Long = 0,
    var configDownloaded: Boolean = false,
    val pendingFromRadioPackets: ArrayDeque<PendingFromRadioPacket> = ArrayDeque(),
    var backgroundReadInFlight: Boolean = false,
    @JvmField var backgroundReadQueued: Boolean = false,
    var backgroundNotifyEnabled: Boolean = false,
    var timeoutRunnable: Runnable? = null,
    var connectEpoch: Long = 0L,
    var connectBlockedUntilMs: Long = 0L,
    var discoveryEpoch: Long = 0L,
    var discoveryInFlight: Boolean = false,
    var discoveryReadyAtMs: Long = 0L,
    var transportLostDiscoveryEpoch: Long = -1L,
    var pendingDiscoveryRunnable: DiscoverServicesRunnable? = null
)
