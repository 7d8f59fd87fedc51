/*
 * Pins down the rules that the native BLE manager's jobs rest on. Pure helpers are called directly
 * on NativeBleManager: protobuf varint and field parsing, byte conversion and failure
 * classification. The session rules drive DeviceSession objects and read back the looper's next
 * scheduled time; these cover epoch checks, persisted targets, reconnect backoff and cooldown. The
 * last three tests go through the DartSide harness and a simulated link, so packets travel from
 * the radio through decoding into the queues and channels the Dart side reads.
 */
package app.ble

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import app.ble.Ble.ID
import app.ble2.*
import app.ble2.NativeBleManager.toByteArray
import com.niodyouwoh.dalora.MainActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import testsupport.DartSide

/** The rules the BLE jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class NativeBleRulesTest {
    @Before
    fun setUp() = Ble.reset()

    /**
     * Builds bytes from Int literals, so values above 127 such as 0xAC can be written directly,
     * and toByte keeps only the low 8 bits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun readVarintAndParseField() = with(NativeBleManager) {
        // readVarint returns the value with the offset after it. From offset 1, 0xAC gives 44 with
        // its continuation bit set and 0x02 adds 2 shifted by 7 (256), so 300 ends at offset 3.
        assertEquals(300L to 3, readVarint(1, bytes(9, 0xAC, 0x02)))
        // Ten bytes fill all 64 bits, so the value wraps to -1 as a signed Long.
        assertEquals(-1L to 10, readVarint(0, bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01)))
        assertNull(readVarint(0, bytes(0xAC)))
        // Eleven continuation bytes exceed the ten a 64-bit varint may use, so this input is
        // refused.
        assertNull(readVarint(0, ByteArray(11) { -1 }))
        assertEquals(VarintField(300, 2), parseProtoField(bytes(0xAC, 0x02), 0, 0))
        // Wire type 2 reads a length (2, at offset 1) and then that many bytes, 7 and 8, which
        // leaves nextOffset at 4 before the trailing 9.
        val field = parseProtoField(bytes(0, 2, 7, 8, 9), 1, 2) as BytesField
        assertArrayEquals(bytes(7, 8), field.value)
        assertEquals(4, field.nextOffset)
        // Fixed fields hold only the offset after them: 8 bytes for wire type 1 from offset 0, and
        // 4 bytes for wire type 5 from offset 1, ending at 5.
        assertEquals(Fixed64Field(8), parseProtoField(ByteArray(8), 0, 1))
        assertEquals(Fixed32Field(5), parseProtoField(ByteArray(5), 1, 5))
        // Truncated fields and unknown wire types give null.
        for ((input, wire) in listOf(bytes(3, 1, 2) to 2, bytes(0x80) to 0, ByteArray(7) to 1, ByteArray(3) to 5, ByteArray(4) to 3)) {
            // The cases are a length of 3 with 2 bytes left, a cut-off varint, 7 of 8 fixed64
            // bytes, 3 of 4 fixed32 bytes, and wire type 3, which is never parsed.
            assertNull(parseProtoField(input, 0, wire))
        }
    }

    @Test
    fun toByteArrayKeepsLowBytesAndRefusesNonNumbers() {
        // Each number keeps only its low byte, whatever its type: 255L and -1 both give 0xFF, and
        // the Double 256.0 gives 0.
        assertArrayEquals(bytes(1, 0xFF, 0xFF, 0), NativeBleManager.toByteArray(listOf(1, 255L, -1, 256.0)))
        assertNull(NativeBleManager.toByteArray(listOf(1, "2")))
        assertNull(NativeBleManager.toByteArray("12"))
        val raw = bytes(4)
        // A value that is already a ByteArray comes back as the same instance.
        assertSame(raw, raw.toByteArray())
    }

    @Test
    fun staleCallbacksAreRejectedByEpoch() {
        val device = ShadowBluetoothDevice.newInstance(ID)
        val first = ShadowBluetoothGatt.newInstance(device)
        val other = ShadowBluetoothGatt.newInstance(device)
        val session = DeviceSession(ID, "Node", connectEpoch = 4)
        // A callback from an older connect attempt (epoch 3 against the session's 4) is refused
        // and leaves no GATT bound.
        assertFalse(NativeBleManager.acceptGattCallback(session, 3, first))
        assertNull(session.gatt)
        // The first callback with the matching epoch binds its GATT, and after that a different
        // GATT with the same epoch is refused.
        assertTrue(NativeBleManager.acceptGattCallback(session, 4, first))
        assertSame(first, session.gatt)
        assertFalse(NativeBleManager.acceptGattCallback(session, 4, other))
    }

    @Test
    fun classifyFailurePrefixes() {
        // Matching is by prefix. Only status 22 has its own code, and other statuses, or text with
        // the phrase not at the start, fall back to failedToConnect.
        val codes = listOf(
            "GATT status 22" to "gattStatus22", "Native connect cooldown 5ms" to "nativeConnectCooldown",
            "Native session busy: connecting" to "nativeConnectBusy", "Native transport lost x" to "discoverTransportLost",
            "Stale discovery session" to "discoverTransportLost", "GATT status 8" to "failedToConnect",
            "x Native connect cooldown" to "failedToConnect",
        )
        assertEquals(codes.map { it.second }, codes.map { NativeBleManager.classifyFailure(it.first) })
    }

    @Test
    fun persistedTargetsAndLegacyKeys() {
        NativeBleManager.init(Ble.app)
        val prefs = Ble.app.getSharedPreferences("DaloraNativeBle", Context.MODE_PRIVATE)
        // Writes the v2 JSON list and the single-device legacy keys in one commit, so each case
        // sees both sources.
        fun put(v2: String?, restore: Boolean) = prefs.edit().putString("persistent_targets_v2", v2)
            .putString("persistent_device_id", "L").putString("persistent_device_name", "Legacy")
            .putBoolean("persistent_should_restore", restore).commit()
        // Non-object entries and entries without an id are dropped, and a missing name becomes "".
        put("""[{"id":"A","name":"a"},{"name":"x"},3,{"id":"B"}]""", true)
        assertEquals(listOf(PersistedTarget("A", "a"), PersistedTarget("B", "")), NativeBleManager.loadPersistentTargets())
        // A valid but empty v2 list is taken as it is, with no fallback to the legacy keys.
        put("[]", true)
        assertEquals(emptyList<PersistedTarget>(), NativeBleManager.loadPersistentTargets())
        // Unreadable or absent v2 data falls back to the legacy device only while the restore flag
        // is set.
        put("{broken", true)
        assertEquals(listOf(PersistedTarget("L", "Legacy")), NativeBleManager.loadPersistentTargets())
        put(null, true)
        assertEquals(listOf(PersistedTarget("L", "Legacy")), NativeBleManager.loadPersistentTargets())
        put(null, false)
        assertEquals(emptyList<PersistedTarget>(), NativeBleManager.loadPersistentTargets())
        // Persisting moves a device to the end, which the legacy keys mirror.
        NativeBleManager.persistTarget("A", "a", true)
        NativeBleManager.persistTarget("B", "b", true)
        NativeBleManager.persistTarget("A", "a2", true)
        assertEquals(listOf("B", "A"), NativeBleManager.loadPersistentTargets().map { it.id })
        assertEquals("A" to "a2", prefs.getString("persistent_device_id", null) to prefs.getString("persistent_device_name", null))
        // False as the third argument drops A, so removing B leaves no targets.
        NativeBleManager.persistTarget("A", "a", false)
        NativeBleManager.removePersistentTarget("B")
        assertFalse(NativeBleManager.hasPersistentTargets())
    }

    @Test
    fun backoffAndCooldownArithmetic() {
        val session = DeviceSession(ID, "Node")
        // Returns how far ahead of now the looper's next task sits, which is the delay chosen for
        // this attempt.
        fun delay(): Long {
            NativeBleManager.scheduleReconnect(session, "GATT status 8")
            Ble.looper.idle()
            return Ble.looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        }
        // The delay doubles from 2 s on each attempt and stops at 60 s.
        assertEquals(listOf(2L, 4, 8, 16, 32, 60, 60).map { it * 1000 }, List(7) { delay() })
        // A longer cooldown wins over the backoff; a shorter one never cuts a cooldown short.
        NativeBleManager.extendCooldown(session, 90_000)
        NativeBleManager.extendCooldown(session, 1_000)
        assertEquals(90_000L, NativeBleManager.cooldownRemaining(session))
        assertEquals(90_000L, delay())
        Ble.idle(95_000)
        assertEquals(0L, NativeBleManager.cooldownRemaining(session))
        // Status 22 cools down for 1000 ms, other losses for 800 ms.
        for ((status, ms) in listOf(22 to 1000L, 8 to 800L)) {
            // The epoch must match the one passed in. The block is cleared because the 1000 ms
            // left by the first pass would otherwise outlast 800.
            session.connectEpoch = 1; session.connectBlockedUntilMs = 0
            NativeBleManager.onTransportLost(session, 1, "test", status)
            assertEquals(ms, NativeBleManager.cooldownRemaining(session))
        }
    }

    @Test
    fun refusedBackgroundStepIsRetriedLater() {
        val a = DartSide.start()
        // With allow = false, the background notify step on this link fails at first.
        val link = Ble.connect(a, allow = false)
        DartSide.listen(a, MainActivity.CONNECTION_STATE_CHANNEL)
        Ble.cancel(a, MainActivity.CONNECTION_STATE_CHANNEL)
        Ble.idle(2_000)
        val session = NativeBleManager.devices.getValue(ID)
        assertFalse(session.backgroundNotifyEnabled)
        // Once notifications are allowed, the pending retry succeeds within 250 ms of looper time
        // without any new call.
        shadowOf(link.gatt).allowCharacteristicNotification(link.char(Ble.FROM_NUM))
        Ble.idle(250)
        assertTrue(session.backgroundNotifyEnabled)
    }

    @Test
    fun decodeSkipRules() {
        val a = DartSide.start()
        val link = Ble.restored(a, nodeNum = 1)
        val skipped = listOf(
            Ble.textPacket(from = 1, to = 0xFFFFFFFFL, text = "own"),
            Ble.textPacket(from = 5, to = 1, text = "obj:{}"),
            Ble.textPacket(from = 5, to = 1, text = "  "),
            Ble.textPacket(from = 5, to = 1, text = "hi", port = 3),
            Ble.textPacket(from = 5, to = 1, text = "hi").let { it.copyOf(it.size - 1) },
            bytes(18, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F),
        )
        skipped.forEach { Ble.radio(link, it) }
        // With the permission denied, even a valid message from node 5 is not notified.
        shadowOf(Ble.app).denyPermissions(POST_NOTIFICATIONS)
        Ble.radio(link, Ble.textPacket(from = 5, to = 1, text = "hi"))
        // Every packet is still queued for the Dart side, unmarked.
        assertEquals(List(7) { false }, Ble.take(a).map { (it as Map<*, *>)["backgroundNotified"] })
        shadowOf(Ble.app).grantPermissions(POST_NOTIFICATIONS)
        // After this device's context is cleared, a valid message gets no notification even with
        // the permission granted.
        DartSide.call(a, Ble.BLE, "clearMeshtasticContext", Ble.args("deviceId" to ID))
        Ble.radio(link, Ble.textPacket(from = 5, to = 1, text = "hi"))
        assertTrue(shadowOf(Ble.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun buffersKeepTheNewest512() {
        val a = DartSide.start()
        val link = Ble.restored(a)
        repeat(513) { Ble.radio(link, bytes(it and 0xFF, it shr 8)) }
        val packets = Ble.take(a).map { (it as Map<*, *>)["value"] }
        // Packet 0 is dropped, so the first kept is index 1 ([1, 0]) and the last is index 512
        // ([0, 2]).
        assertEquals(listOf(512, listOf(1, 0), listOf(0, 2)), listOf(packets.size, packets.first(), packets.last()))
        val fromNum = link.char(Ble.FROM_NUM)
        repeat(514) {
            fromNum.value = bytes(it and 0xFF, it shr 8)
            // Feeds changes straight into the GATT callback, filling the notification buffer
            // rather than the radio queue.
            link.cb.onCharacteristicChanged(link.gatt, fromNum)
        }
        Ble.looper.idle()
        // There are 515 changes with the three oldest dropped, so the first kept is index 2 ([2,
        // 0]) and the last is index 513 ([1, 2]).
        val events = DartSide.listen(a, MainActivity.NOTIFICATIONS_CHANNEL).map { ((it as List<*>)[0] as Map<*, *>)["value"] }
        // One change came before the 514 (the one that started the background read).
        assertEquals(listOf(512, listOf(2, 0), listOf(1, 2)), listOf(events.size, events.first(), events.last()))
    }
}
