/*
 * Robolectric tests that send each NativeBlePlugin method through the channel MainActivity
 * registers and check the reply: a success arrives as a one-element list, an error as [code,
 * message, details], and an unknown method as null. They cover status and support; scanning with
 * filters, merging, timeout and failure; device lists; connect, busy, persistence and disconnect
 * with and without keeping the restore target; the one-at-a-time GATT queue with timeouts and
 * failed statuses; buffered notifications; the pending packet queue and stored mesh context; and
 * argument and permission errors.
 */
package app.ble

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothGattCharacteristic.*
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import app.ble.Ble.BLE
import app.ble.Ble.ID
import app.ble.Ble.args
import app.ble2.NativeBleManager
import com.niodyouwoh.dalora.MainActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import testsupport.DartSide
import java.util.UUID

/** Issue 3: each NativeBlePlugin job through the channel MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class NativeBleChannelTest {
    @Before
    fun setUp() = Ble.reset()

    /**
     * Every call goes through DartSide to the BLE channel and returns the decoded reply envelope.
     */
    private fun call(a: MainActivity, method: String, arguments: Any? = null) = DartSide.call(a, BLE, method, arguments)

    @Test
    fun statusAndSupport() {
        val a = DartSide.start()
        // The shadow adapter starts disabled here, so the status stays poweredOff until
        // setEnabled.
        assertEquals(listOf("poweredOff"), call(a, "getStatus"))
        shadowOf(Ble.adapter).setEnabled(true)
        assertEquals(listOf("ready"), call(a, "getStatus"))
        assertEquals(listOf(true), call(a, "isSupported"))
        // Unsupported takes precedence even though the adapter is still enabled.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(listOf("unsupported"), call(a, "getStatus"))
        assertEquals(listOf(false), call(a, "isSupported"))
    }

    @Test
    fun scanResultsFiltersTimeoutAndFailure() {
        val a = DartSide.start()
        shadowOf(Ble.adapter).setEnabled(true)
        val scanner = shadowOf(Ble.adapter.bluetoothLeScanner)
        val events = DartSide.listen(a, MainActivity.SCAN_RESULTS_CHANNEL)
        // The blank entry is dropped, so only the mesh UUID becomes a scan filter, and timeoutMs
        // sets when the scan stops.
        assertEquals(listOf(null), call(a, "startScan", args("serviceUuids" to listOf(Ble.MESH.toString(), " "), "timeoutMs" to 1000)))
        val scan = scanner.activeScans.single()
        assertEquals(listOf(Ble.MESH), scan.scanFilters().map { it.serviceUuid?.uuid })
        val callback = scan.scanCallback()!!
        val device = ShadowBluetoothDevice.newInstance(ID).also { shadowOf(it).setName("Node") }
        // Manufacturer data of company 0x1234 with payload AB.
        val advert = byteArrayOf(4, 0xFF.toByte(), 0x34, 0x12, 0xAB.toByte())
        // Two results arrive for one device: the second has no name and a different RSSI, yet the
        // single record keeps the name Node and takes rssi -50, so results merge by device id.
        // manufacturerData lists the company id's two little-endian bytes ahead of the payload.
        callback.onScanResult(1, ScanResult(device, ScanRecord.parseFromBytes(advert), -40, 0))
        shadowOf(device).setName(null)
        callback.onScanResult(1, ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0))
        Ble.looper.idle()
        // The last event is a one-element list that wraps the list of merged records.
        val record = ((events.last() as List<*>)[0] as List<*>).single() as Map<*, *>
        assertEquals(listOf(ID, "Node", listOf(0x34, 0x12, 0xAB), -50, "available"),
            listOf(record["id"], record["name"], record["manufacturerData"], record["rssi"], record["connectable"]))
        // After the 1000 ms timeout the scan has stopped without a stopScan call.
        Ble.idle(1000)
        assertTrue(scanner.activeScans.isEmpty())
        call(a, "startScan")
        // The failure reaches the scan results stream as an error event whose message carries the
        // code, 2.
        scanner.activeScans.single().scanCallback()!!.onScanFailed(2)
        Ble.looper.idle()
        assertEquals(listOf("scan_failed", "BLE scan failed: 2", null), events.last())
        // stopScan with no active scan still replies null.
        assertEquals(listOf(null), call(a, "stopScan"))
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun connectedBondedAndSystemDevices() {
        val a = DartSide.start()
        Ble.connect(a)
        // Lists the manager's connected session by id.
        assertEquals(listOf(listOf(ID)), call(a, "getConnectedDevices"))
        val other = Ble.adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        shadowOf(Ble.adapter).setBondedDevices(setOf(other))
        // Bonded devices come straight from the adapter, whether or not they have a session.
        assertEquals(listOf(listOf(other.address)), call(a, "getBondedDevices"))
        val manager = Ble.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, other)
        // getSystemDevices merges the session with the devices the system reports connected over
        // GATT, and marks each one available.
        val known = (call(a, "getSystemDevices") as List<*>)[0] as List<*>
        assertEquals(listOf(ID to "available", other.address to "available"),
            known.map { (it as Map<*, *>)["id"] to it["connectable"] })
    }

    @Test
    fun connectBusyPersistAndDisconnect() {
        val a = DartSide.start()
        val events = DartSide.listen(a, MainActivity.CONNECTION_STATE_CHANNEL)
        fun state() = (events.last() as List<*>)[0] as Map<*, *>
        // The call replies null at once; connection progress arrives on the connection-state
        // stream.
        assertEquals(listOf(null), call(a, "connectDevice", args("deviceId" to ID, "name" to "Node")))
        assertEquals("connecting", state()["connectionState"])
        // A second connect while the first is still connecting is reported on the stream as
        // nativeConnectBusy.
        call(a, "connectDevice", args("deviceId" to ID))
        assertEquals("nativeConnectBusy", state()["failureCode"])
        // The connect persisted the target together with its name.
        assertEquals(listOf(app.ble2.PersistedTarget(ID, "Node")), NativeBleManager.loadPersistentTargets())
        val gatt = NativeBleManager.devices.getValue(ID).gatt!!
        shadowOf(gatt).notifyConnection(ID)
        Ble.looper.idle()
        assertEquals(listOf(ID, "connected"), listOf(state()["deviceId"], state()["connectionState"]))
        // Keeping the restore target: the session stays for a reconnect.
        call(a, "disconnectDevice", args("deviceId" to ID, "preserveRestore" to true))
        // With preserveRestore, the target and the session are both kept even though the state
        // goes to disconnected.
        assertEquals("disconnected", state()["connectionState"])
        assertEquals(1, NativeBleManager.loadPersistentTargets().size)
        assertTrue(ID in NativeBleManager.devices)
        // A plain disconnect (after the 800 ms cooldown of the unrequested drop) ends the session.
        Ble.idle(800)
        // Ble.connect reuses the kept session and reports the link up again.
        Ble.connect(a)
        call(a, "disconnectDevice", args("deviceId" to ID))
        // A requested disconnect carries no failureCode and removes the session.
        assertEquals(listOf("disconnected", null), listOf(state()["connectionState"], state()["failureCode"]))
        assertTrue(ID !in NativeBleManager.devices)
    }

    /**
     * Puts a 16-bit id into the Bluetooth base UUID, e.g. 180f gives
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /**
     * Type 0 is SERVICE_TYPE_PRIMARY; one characteristic reads, notifies and indicates, and the
     * other takes both kinds of write.
     */
    private fun gattService() = BluetoothGattService(uuid("180f"), 0).also {
        Ble.characteristic(uuid("2a19"), PROPERTY_READ or PROPERTY_NOTIFY or PROPERTY_INDICATE, it)
        Ble.characteristic(uuid("2a1a"), PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE, it)
    }

    /**
     * Targets a characteristic of the 180f service on ID; extra adds further arguments, such as
     * the value for writes.
     */
    private fun target(char: String, vararg extra: Pair<String, Any?>) =
        args("deviceId" to ID, "serviceId" to uuid("180f").toString(), "characteristicId" to uuid(char).toString(), *extra)

    @Test
    fun gattOperations() {
        val a = DartSide.start()
        val link = Ble.connect(a, service = gattService())
        // The reply is the MTU that was asked for, 185.
        assertEquals(listOf(185), call(a, "requestMtu", args("deviceId" to ID, "mtu" to 185)))
        // Discovery waits 250 ms after the link comes up; a second request meanwhile is refused.
        val first = Ble.send(a, "discoverServices", args("deviceId" to ID))
        assertEquals("discover_in_progress", (call(a, "discoverServices", args("deviceId" to ID)) as List<*>)[0])
        Ble.idle(250)
        val services = (first.single() as List<*>)[0] as List<*>
        val battery = services.single() as Map<*, *>
        val flags = (battery["characteristics"] as List<*>).map { c -> (c as Map<*, *>).filterKeys { it.toString().startsWith("is") } }
        // flags[0] belongs to the read/notify/indicate characteristic and flags[1] to the write
        // one; the two lists are exact complements.
        assertEquals(listOf(true, false, false, true, true), flags[0].values.toList())
        assertEquals(listOf(false, true, true, false, false), flags[1].values.toList())
        // A later discoverServices replies with the same list at once, without the 250 ms wait.
        assertEquals(listOf(services), call(a, "discoverServices", args("deviceId" to ID)))
        // Reads reply unsigned bytes; operations run one at a time.
        val level = link.char(uuid("2a19"))
        val read = Ble.send(a, "readCharacteristic", target("2a19"))
        // The MTU request queues behind the read, so both stay unanswered until the stack answers
        // the read.
        val mtu = Ble.send(a, "requestMtu", args("deviceId" to ID, "mtu" to 200))
        assertTrue(read.isEmpty() && mtu.isEmpty())
        level.value = byteArrayOf(1, -1)
        // Status 0 is a success, and the byte -1 comes back as 255.
        link.cb.onCharacteristicRead(link.gatt, level, 0)
        Ble.looper.idle()
        assertEquals(listOf(listOf(listOf(1, 255)), listOf(200)), listOf(read.single(), mtu.single()))
        for (method in listOf("writeCharacteristicWithResponse", "writeCharacteristicWithoutResponse")) {
            // Values travel as ints from 0 to 255 and are written as signed bytes, so 255 becomes
            // -1.
            assertEquals(listOf(null), call(a, method, target("2a1a", "value" to listOf(7, 255))))
            assertArrayEquals(byteArrayOf(7, -1), shadowOf(link.gatt).latestWrittenBytes)
        }
        // The characteristic both notifies and indicates, and subscribing writes the indication
        // value, so indication is chosen when both are offered.
        assertEquals(listOf(null), call(a, "subscribeToCharacteristic", target("2a19")))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(link.gatt).latestWrittenBytes)
        assertEquals(listOf(null), call(a, "unsubscribeFromCharacteristic", target("2a19")))
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(link.gatt).latestWrittenBytes)
    }

    @Test
    fun discoveryRefusedAfterTransportLoss() {
        val a = DartSide.start()
        val link = Ble.connect(a)
        Ble.idle(250)
        // The stack reports status 22 for a discovery while the link is still up.
        shadowOf(link.gatt).setGattCallback(null)
        link.cb.onServicesDiscovered(link.gatt, 22)
        // After that failure, discoverServices is refused with discover_transport_lost instead of
        // starting a new discovery.
        assertEquals(listOf("discover_transport_lost", "Native transport lost for current discovery session", null),
            call(a, "discoverServices", args("deviceId" to ID)))
    }

    @Test
    fun characteristicChangesAreBufferedUntilListened() {
        val a = DartSide.start()
        val link = Ble.connect(a)
        val fromNum = link.char(Ble.FROM_NUM).apply { value = byteArrayOf(5) }
        // A change that arrives before anyone listens is buffered and delivered first once the
        // stream is listened to, ahead of later changes and in order.
        link.cb.onCharacteristicChanged(link.gatt, fromNum)
        Ble.looper.idle()
        val events = DartSide.listen(a, MainActivity.NOTIFICATIONS_CHANNEL)
        fromNum.value = byteArrayOf(6)
        link.cb.onCharacteristicChanged(link.gatt, fromNum)
        Ble.looper.idle()
        val expected = args("deviceId" to ID, "serviceId" to Ble.MESH.toString(), "characteristicId" to Ble.FROM_NUM.toString())
        assertEquals(listOf(listOf(expected + ("value" to listOf(5))), listOf(expected + ("value" to listOf(6)))), events)
    }

    @Test
    fun timeoutAndFailedStatusFailTheCall() {
        val a = DartSide.start()
        val link = Ble.connect(a, service = gattService())
        Ble.idle(250)
        call(a, "discoverServices", args("deviceId" to ID))
        val read = Ble.send(a, "readCharacteristic", target("2a19"))
        // With no answer within 5000 ms, the read fails with read_failed.
        Ble.idle(5_000)
        assertEquals(listOf("read_failed", "characteristic read timed out after 5000ms", null), read.single())
        val again = Ble.send(a, "readCharacteristic", target("2a19"))
        // A non-zero status fails the read, with the status quoted in the message; the reply is
        // there without idling the looper.
        link.cb.onCharacteristicRead(link.gatt, link.char(uuid("2a19")), 137)
        assertEquals(listOf("read_failed", "Read failed with status 137", null), again.single())
    }

    @Test
    fun operationThatCannotStartIsAnsweredOnce() {
        val a = DartSide.start()
        Ble.connect(a, service = gattService())
        Ble.idle(250)
        call(a, "discoverServices", args("deviceId" to ID))
        // 2a00 is not in the discovered service, so the read cannot start; the one-element reply
        // list shows it is answered exactly once.
        val read = Ble.send(a, "readCharacteristic", target("2a00"))
        assertEquals(listOf(listOf("read_failed", "Failed to start characteristic read", null)), read)
    }

    @Test
    fun pendingPacketsAndMeshContext() {
        val a = DartSide.start()
        // Needs no connection; it leaves a session entry for ID, as the getValue below shows, and
        // stores the context for later connects.
        call(a, "syncMeshtasticContext", args("deviceId" to ID, "myNodeNum" to 42, "configDownloaded" to true))
        NativeBleManager.devices.getValue(ID).pendingFromRadioPackets.add(app.ble2.PendingFromRadioPacket(byteArrayOf(1, -2), false))
        // The byte -2 comes back as 254; take drains the queue, so the second take is empty.
        assertEquals(listOf(args("value" to listOf(1, 254), "backgroundNotified" to false)), Ble.take(a))
        assertTrue(Ble.take(a).isEmpty())
        // The stored context is read back on the next connect.
        NativeBleManager.devices.clear()
        Ble.connect(a)
        val session = NativeBleManager.devices.getValue(ID)
        assertEquals(42L to true, session.myNodeNum to session.configDownloaded)
        // Clearing resets the live session and also the stored context, so the next fresh session
        // starts with node number 0.
        call(a, "clearMeshtasticContext", args("deviceId" to ID))
        assertEquals(0L to false, session.myNodeNum to session.configDownloaded)
        NativeBleManager.devices.clear()
        Ble.connect(a)
        assertEquals(0L, NativeBleManager.devices.getValue(ID).myNodeNum)
    }

    @Test
    fun errorReplies() {
        val a = DartSide.start()
        val id = args("deviceId" to ID)
        // Each pair lacks required arguments or has malformed ones, e.g. the write with response
        // has no value and the write without response has a value that is not a number list.
        val invalid = listOf(
            "connectDevice" to args(), "disconnectDevice" to args(), "requestMtu" to id, "discoverServices" to args(),
            "readCharacteristic" to args("deviceId" to ID, "serviceId" to "s"), "subscribeToCharacteristic" to id,
            "unsubscribeFromCharacteristic" to id, "writeCharacteristicWithResponse" to target("2a1a"),
            "writeCharacteristicWithoutResponse" to target("2a1a", "value" to listOf("x")),
            "takePendingFromRadioPackets" to args(), "syncMeshtasticContext" to args(), "clearMeshtasticContext" to args(),
        )
        // The method name is the assertion message, so a failure shows which call accepted bad
        // arguments.
        for ((method, arguments) in invalid) assertEquals(method, "invalid_args", (call(a, method, arguments) as List<*>)[0])
        // The arguments are valid, but no session is connected.
        assertEquals(listOf("not_connected", "Device is not connected", null), call(a, "readCharacteristic", target("2a19")))
        // An unknown method is answered as not implemented, which arrives as a null reply.
        assertNull(call(a, "noSuchMethod"))
        // With permissions denied, scan and connect are refused with permission_denied before
        // anything else is checked.
        shadowOf(Ble.app).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        assertEquals(listOf("permission_denied", "Bluetooth scan permission missing", null), call(a, "startScan"))
        assertEquals(listOf("permission_denied", "Bluetooth connect permission missing", null), call(a, "connectDevice", id))
    }
}
