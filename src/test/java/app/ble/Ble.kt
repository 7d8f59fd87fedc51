/*
 * Test fixture shared by the BLE tests. reset wipes the NativeBleManager singleton's collections,
 * sinks, timers and flags and grants the BLE and notification permissions. connect, restored and
 * radio drive Robolectric's GATT shadow the way the stack would, and connect, send, cancel and
 * radio idle the main looper so posted work runs before a test asserts. varint, vf and bf build
 * protobuf bytes by hand for the FromRadio messages that textPacket assembles.
 */
package app.ble

import android.Manifest.permission.*
import android.bluetooth.*
import android.bluetooth.BluetoothGattCharacteristic.*
import android.content.Context
import android.os.Looper
import app.ble2.NativeBleManager
import com.niodyouwoh.dalora.MainActivity
import io.flutter.plugin.common.MethodCall
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.DartSide
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID

/** Shared set-up for the BLE tests: a clean manager, permissions, and the stack's part. */
object Ble {
    /**
     * The default device id that connect, restored and take use.
     */
    const val ID = "AA:BB:CC:DD:EE:01"
    const val BLE = MainActivity.BLE_CHANNEL
    val MESH: UUID = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd")
    val FROM_RADIO: UUID = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")
    val FROM_NUM: UUID = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * These are getters, not stored values, so each test reads the application and main looper of
     * its own Robolectric run.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val looper get() = shadowOf(Looper.getMainLooper())
    val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The manager is one object for the whole run: each test starts from a clean one. */
    fun reset() = with(NativeBleManager) {
        // Every piece of manager state a test can leave behind is reset here; a manager field left
        // out of this list carries over into the next test.
        devices.clear(); scanResults.clear(); pendingQueue.clear(); epochCounter.set(0)
        scanResultSink = null; adapterStateSink = null; eventSink = null; stateSink = null
        flutterBinding = null; service = null; scanCallback = null; scanTimeout = null
        restoring = false; restoreTimeout = null; initialized = false; receiverRegistered = false
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, POST_NOTIFICATIONS)
    }

    /**
     * Advances the paused main looper's clock by ms and runs the delayed work that falls due, e.g.
     * the 2000 ms wait in restored.
     */
    fun idle(ms: Long) = looper.idleFor(Duration.ofMillis(ms))
    fun args(vararg pairs: Pair<String, Any?>) = mapOf(*pairs)

    /** Sends a call whose reply may come later; the returned list receives it. */
    fun send(a: MainActivity, method: String, arguments: Any?): MutableList<Any?> {
        val replies = mutableListOf<Any?>()
        // The reply callback keeps the raw reply; because the looper is idled only once, a reply
        // posted for later stays missing until the test advances time.
        a.flutterEngine.dartExecutor.send(BLE, MethodCall(method, arguments)) { replies.add(it) }
        looper.idle()
        return replies
    }

    fun cancel(a: MainActivity, channel: String) {
        // A cancel on an event channel is sent as a method call named cancel, and its reply is
        // ignored.
        a.flutterEngine.dartExecutor.send(channel, MethodCall("cancel", null)) {}
        looper.idle()
    }

    /**
     * Each characteristic gets a CCCD descriptor, so subscribing and notification setup have a
     * descriptor to write.
     */
    fun characteristic(uuid: UUID, properties: Int, service: BluetoothGattService? = null) =
        BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ).also { c ->
            c.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service?.addCharacteristic(c)
        }

    class Link(val gatt: BluetoothGatt, val cb: BluetoothGattCallback, val service: BluetoothGattService) {
        fun char(uuid: UUID): BluetoothGattCharacteristic = service.getCharacteristic(uuid)
    }

    /** connectDevice by channel, then the stack reports the link up; the device offers [service]. */
    fun connect(a: MainActivity, id: String = ID, name: String = "Node", service: BluetoothGattService = mesh(), allow: Boolean = true): Link {
        DartSide.call(a, BLE, "connectDevice", args("deviceId" to id, "name" to name))
        // connectDevice created the session and its gatt; services and notification permission are
        // seeded on the shadow before the link is reported up, so work started on connect finds
        // them.
        val gatt = NativeBleManager.devices.getValue(id).gatt!!
        shadowOf(gatt).addDiscoverableService(service)
        // With allow = false, the shadow does not permit notifications on the service's
        // characteristics.
        if (allow) service.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        shadowOf(gatt).notifyConnection(id)
        looper.idle()
        return Link(gatt, shadowOf(gatt).gattCallback, service)
    }

    fun mesh() = BluetoothGattService(MESH, BluetoothGattService.SERVICE_TYPE_PRIMARY).also {
        characteristic(FROM_NUM, PROPERTY_NOTIFY, it)
        characteristic(FROM_RADIO, PROPERTY_READ, it)
    }

    /** A connected restore session left in the background: no stream listened to for 2 s. */
    fun restored(a: MainActivity, nodeNum: Long = 0): Link {
        // A context is stored before the connect only for a positive node number, so the connect
        // reads it back, as pendingPacketsAndMeshContext shows.
        if (nodeNum > 0) {
            DartSide.call(a, BLE, "syncMeshtasticContext", args("deviceId" to ID, "myNodeNum" to nodeNum, "configDownloaded" to true))
        }
        val link = connect(a)
        // Listening and then cancelling leaves no stream listened to; idle(2_000) lets those 2 s
        // pass before the fromNum change, which backgroundSyncReadsFromRadioUntilEmpty shows
        // starting a BackgroundReadOperation.
        DartSide.listen(a, MainActivity.CONNECTION_STATE_CHANNEL)
        cancel(a, MainActivity.CONNECTION_STATE_CHANNEL)
        idle(2_000)
        link.cb.onCharacteristicChanged(link.gatt, link.char(FROM_NUM))
        return link
    }

    /** The stack answers the pending fromRadio read with [value]. */
    fun radio(link: Link, value: ByteArray) {
        // A separate characteristic object carries the answer, so the link's own characteristic
        // keeps its value.
        val answer = BluetoothGattCharacteristic(FROM_RADIO, PROPERTY_READ, PERMISSION_READ).apply { this.value = value }
        link.cb.onCharacteristicRead(link.gatt, answer, BluetoothGatt.GATT_SUCCESS)
        looper.idle()
    }

    /**
     * The success reply is a one-element list that wraps the packet list, hence the two unwraps.
     */
    fun take(a: MainActivity) = (DartSide.call(a, BLE, "takePendingFromRadioPackets", args("deviceId" to ID)) as List<*>)[0] as List<*>

    /**
     * Base-128 varint: the low 7 bits go first, with the high bit set on every byte but the last;
     * e.g. 300 gives 0xAC 0x02.
     */
    private fun varint(v: Long) = ByteArrayOutputStream().apply {
        var x = v
        while (x and 0x7fL.inv() != 0L) { write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
        write(x.toInt())
    }.toByteArray()

    /**
     * The key is the field number shifted left by 3 with wire type 0 (varint), so vf(1, 5) is 0x08
     * 0x05; bf uses wire type 2 plus a length prefix, so bf(2, "hi" bytes) starts 0x12 0x02.
     */
    fun vf(field: Int, v: Long) = varint((field shl 3).toLong()) + varint(v)
    fun bf(field: Int, b: ByteArray) = varint((field shl 3 or 2).toLong()) + varint(b.size.toLong()) + b

    /** A FromRadio message holding a mesh packet with a text payload on [port]. */
    fun textPacket(from: Long, to: Long, text: String, channel: Int = 0, id: Long = 7, port: Long = 1) =
        bf(2, vf(1, from) + vf(2, to) + vf(3, channel.toLong()) + bf(4, vf(1, port) + bf(2, text.toByteArray())) + vf(6, id))
}
