/*
 * Robolectric tests of the manager's background behaviour, driven through the Dart-side channels
 * and the GATT shadow. They cover the fromRadio read loop that runs while no stream is listened
 * to, message notifications and the route they open, reconnect backoff and cooldowns after
 * unrequested drops, the NativeBleService foreground text and its restore after a restart, and the
 * adapter broadcast stream. Each test starts from Ble.reset, because the manager is one object for
 * the whole process.
 */
package app.ble

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.content.Intent
import app.ble.Ble.ID
import app.ble2.BackgroundReadOperation
import app.ble2.NativeBleManager
import com.niodyouwoh.dalora.MainActivity
import com.niodyouwoh.dalora.NativeBleService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.DartSide

/** Issue 4: restore, sync, message notifications, reconnect and the keep-alive service. */
@RunWith(RobolectricTestRunner::class)
class NativeBleBackgroundTest {
    @Before
    fun setUp() = Ble.reset()

    /**
     * Looked up on each use, because a disconnect or restart can replace or remove the session,
     * and getValue throws once the session is gone.
     */
    private val session get() = NativeBleManager.devices.getValue(ID)

    @Test
    fun backgroundSyncReadsFromRadioUntilEmpty() {
        val a = DartSide.start()
        val link = Ble.restored(a)
        // The restore connect ran discovery and notification setup without any channel call; the
        // last descriptor write is the notification enable.
        assertEquals(listOf(Ble.MESH), session.discoveredServices.map { it.uuid })
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(link.gatt).latestWrittenBytes)
        // The fromNum change inside Ble.restored queued a read of fromRadio.
        assertTrue(session.currentOperation is BackgroundReadOperation)
        Ble.radio(link, byteArrayOf(1, 2))
        Ble.radio(link, byteArrayOf(3))
        assertTrue(session.currentOperation is BackgroundReadOperation)
        // An empty value ends the loop; only the two non-empty values are kept as pending packets.
        Ble.radio(link, byteArrayOf())
        assertNull(session.currentOperation)
        assertEquals(listOf(listOf(1, 2), listOf(3)), Ble.take(a).map { (it as Map<*, *>)["value"] })
        // Listening again stops it: a fromNum change no longer reads.
        DartSide.listen(a, MainActivity.NOTIFICATIONS_CHANNEL)
        link.cb.onCharacteristicChanged(link.gatt, link.char(Ble.FROM_NUM))
        assertNull(session.currentOperation)
    }

    @Test
    fun textMessageNotificationsAndRoute() {
        val a = DartSide.start()
        // With node number 1 stored, the second packet, sent to 1, counts as addressed to this
        // node.
        val link = Ble.restored(a, nodeNum = 1)
        // Packet 7 goes to 0xFFFFFFFF on channel 2 and is notified as a channel message; packet 8
        // goes to node 1 and is notified as a direct one.
        Ble.radio(link, Ble.textPacket(from = 5, to = 0xFFFFFFFFL, text = "hi", channel = 2, id = 7))
        // The VOICEMSG| prefix replaces the raw text with a voice-message label in the
        // notification.
        Ble.radio(link, Ble.textPacket(from = 5, to = 1, text = "VOICEMSG|abc", id = 8))
        val manager = shadowOf(Ble.app.getSystemService(NotificationManager::class.java))
        // The notification id is deviceId.hashCode() * 31 plus the packet id, so packets 7 and 8
        // from one device get separate notifications.
        fun posted(id: Long) = manager.getNotification(ID.hashCode() * 31 + id.toInt())
        val channel = posted(7)
        val direct = posted(8)
        assertEquals(listOf("dalora_messages", "[Meshtastic] Канал 2", "hi"), channel.let {
            listOf(it.channelId, it.extras.getString(Notification.EXTRA_TITLE), it.extras.getString(Notification.EXTRA_TEXT)) })
        assertEquals(listOf("[Meshtastic] Личное сообщение", "🎤 Голосовое сообщение"),
            listOf(direct.extras.getString(Notification.EXTRA_TITLE), direct.extras.getString(Notification.EXTRA_TEXT)))
        assertNotNull(Ble.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channel.channelId))
        // A channel message's route names its channel, while a direct message's names the sender
        // node, as /chat?dmNode=5 below shows.
        assertEquals("/chat?channel=2", shadowOf(channel.contentIntent).savedIntent.getStringExtra("open_route"))
        // Both packets stay queued for Dart and are flagged as already notified.
        assertEquals(listOf(true, true), Ble.take(a).map { (it as Map<*, *>)["backgroundNotified"] })
        // Tapping it opens the app, which hands the route to consumeOpenRoute.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(direct.contentIntent).savedIntent).setup().get()
        assertEquals(listOf("/chat?dmNode=5"), DartSide.call(opened, MainActivity.SYSTEM_CHANNELS.last(), "consumeOpenRoute"))
    }

    @Test
    fun unrequestedDropReconnectsWithGrowingBackoff() {
        // Destroying the activity runs cleanUpFlutterEngine, so no engine is bound to the manager
        // when the drop arrives.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val link = Ble.connect(activity.get())
        activity.destroy()
        // Status 8 with no disconnect requested counts as an unrequested drop; idling 1999 ms and
        // then 1 ms pins the first retry to exactly 2000 ms.
        link.cb.onConnectionStateChange(link.gatt, 8, STATE_DISCONNECTED)
        Ble.idle(1_999)
        assertEquals("disconnected", session.state)
        Ble.idle(1)
        assertEquals("connecting", session.state)
        // A failed retry doubles the delay: 4 s.
        val gatt = session.gatt!!
        // Status 133 fails the retry; ReconnectRunnable keeps reconnectAttempt across connect(),
        // so the next delay doubles to 4000 ms.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, STATE_DISCONNECTED)
        Ble.idle(3_999)
        assertEquals("disconnected", session.state)
        Ble.idle(1)
        assertEquals("connecting", session.state)
        // A connect inside the 1000 ms cooldown of a status 22 drop is retried when it ends.
        shadowOf(session.gatt!!).notifyConnection(ID)
        session.gatt!!.let { shadowOf(it).gattCallback.onConnectionStateChange(it, 22, STATE_DISCONNECTED) }
        // This connect falls inside the 1000 ms cooldown, so no gatt is opened; at 1000 ms the
        // ReconnectRunnable moves the session from connecting to disconnected and connects again.
        NativeBleManager.connect(ID, "Node", true)
        Ble.idle(999)
        assertNull(session.gatt)
        Ble.idle(1)
        assertEquals("connecting", session.state)
        // A manual disconnect neither cools down nor reconnects.
        shadowOf(session.gatt!!).notifyConnection(ID)
        // disconnect(ID, false) removes the session at once, and 60 s of idling shows that no
        // retry brings it back.
        NativeBleManager.disconnect(ID, false)
        assertFalse(ID in NativeBleManager.devices)
        Ble.idle(60_000)
        assertFalse(ID in NativeBleManager.devices)
    }

    @Test
    fun keepAliveServiceFollowsSessions() {
        val a = DartSide.start()
        // connectDevice starts NativeBleService; Robolectric only records the start, so the test
        // builds the service from the captured intent.
        DartSide.call(a, Ble.BLE, "connectDevice", Ble.args("deviceId" to ID, "name" to "Node"))
        val started = shadowOf(Ble.app).nextStartedService
        assertEquals(NativeBleService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(NativeBleService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        fun text() = service.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)
        // The foreground text follows the sessions: "restoring connection" while connecting, the
        // device name once one is connected, and a count once two are.
        assertEquals("Восстановление подключения", text())
        val channelId = service.lastForegroundNotification.channelId
        assertNotNull(Ble.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channelId))
        shadowOf(session.gatt!!).notifyConnection(ID)
        assertEquals("Подключено к Node", text())
        Ble.connect(a, "AA:BB:CC:DD:EE:02", "Other")
        assertEquals("Подключено к 2 устройствам", text())
        // Started again after the process died, it reconnects the persisted targets.
        controller.destroy()
        // Ble.reset clears the manager but not the preferences, so the targets persisted by both
        // connects survive into the restart.
        Ble.reset()
        val restarted = Robolectric.buildService(NativeBleService::class.java).create()
        // onStartCommand is called directly with a null intent, as the system restarts a sticky
        // service; it reconnects each persisted target that has no session.
        assertEquals(android.app.Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1))
        assertEquals(setOf(ID, "AA:BB:CC:DD:EE:02"), NativeBleManager.devices.filterValues { it.state == "connecting" && it.shouldRestore }.keys)
        // Once the link is up, the background sync discovers its services.
        Ble.idle(2_000)
        Ble.mesh().let { mesh -> shadowOf(session.gatt!!).addDiscoverableService(mesh) }
        shadowOf(session.gatt!!).notifyConnection(ID)
        assertEquals(listOf(Ble.MESH), session.discoveredServices.map { it.uuid })
        // Disconnected without preserveRestore, each drops its target: with none left it stops.
        for (id in listOf(ID, "AA:BB:CC:DD:EE:02")) {
            // The gatt is taken before disconnectDevice can drop the session, and the stack's
            // disconnected callback is then delivered by hand.
            val gatt = NativeBleManager.devices.getValue(id).gatt!!
            DartSide.call(a, Ble.BLE, "disconnectDevice", Ble.args("deviceId" to id))
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, STATE_DISCONNECTED)
        }
        // With no targets left, the service stops itself and the persisted-targets key is removed
        // from the preferences.
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
        assertFalse(NativeBleManager.prefs().contains("persistent_targets_v2"))
    }

    @Test
    fun adapterBroadcastReachesStream() {
        val a = DartSide.start()
        // Listening publishes the current state at once, which is poweredOff before the adapter is
        // enabled.
        val events = DartSide.listen(a, MainActivity.ADAPTER_STATE_CHANNEL)
        shadowOf(Ble.adapter).setEnabled(true)
        // The broadcast carries no state extra, so the ready event shows that the state is read
        // from the adapter, now enabled.
        Ble.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        Ble.looper.idle()
        assertEquals(listOf(mapOf("status" to "poweredOff")), events.first())
        assertEquals(listOf(mapOf("status" to "ready")), events.last())
    }
}
