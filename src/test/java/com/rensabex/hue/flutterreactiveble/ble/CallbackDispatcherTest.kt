/*
 * Robolectric tests that build CallbackDispatcher from an integer mode and a target, then check
 * what each call is expected to do with that target in that mode. Work handed to an executor is
 * captured in queued instead of being run, and task reads it back. Handler and predicate recorders
 * are shared across rows and tests, and so is the log level. The tests therefore use a fresh value
 * for each row and restore shared settings in finally blocks.
 */
package com.rensabex.hue.flutterreactiveble.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.util.Log
import com.rensabex.hue.flutterreactiveble.channelhandlers.BleStatusHandler
import com.rensabex.hue.flutterreactiveble.channelhandlers.CharNotificationHandler
import com.rensabex.hue.flutterreactiveble.channelhandlers.DeviceConnectionHandler
import com.rensabex.hue.flutterreactiveble.channelhandlers.ScanDevicesHandler
import com.rensabex.hue.flutterreactiveble.channelhandlers.a_2 as StatusTarget
import com.rensabex.hue.flutterreactiveble.channelhandlers.b_2 as NotifyTarget
import com.rensabex.hue.flutterreactiveble.channelhandlers.c_2 as ScanTarget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CallbackDispatcherTest {
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty every time.
     * Executors built here append to it rather than run the task, so tests can count and inspect
     * what was submitted.
     */
    private val queued = mutableListOf<Runnable>()

    /**
     * Counts its releases and returns the same pending future each time, so the test decides when
     * a release finishes by completing done.
     */
    private class Camera : C.F_2 {
        val done = r2.PendingFuture()
        var releases = 0
        override fun release(): r2.a_2 { releases++; return done }
    }

    /**
     * Returns the i-th queued task's mode, value and completer as one list for a single assertion.
     * It throws if that task is not an o1.e_2 or if fewer than i+1 tasks were queued.
     */
    private fun task(i: Int = 0) = (queued[i] as o1.e_2).let { listOf(it.mode, it.value, it.completer) }

    @Test
    fun availabilityFetchRunsOnTheSourceExecutor() {
        val source = E0.b_2 { queued += it }
        val completer = T.i_2()
        assertEquals("FetchData for CameraAvailability", CallbackDispatcher(18, source).H(completer))
        assertEquals(listOf(6, source, completer), task())
    }

    @Test
    fun requestCompleteListenerKeepsTheCompleter() {
        val listener = p.l_2()
        val completer = T.i_2()
        assertEquals("RequestCompleteListener[$listener]", CallbackDispatcher(20, listener).H(completer))
        assertSame(completer, listener.c)
    }

    @Test
    fun shutdownReleasesOpenCamerasOnceAndCompletesAfterTheSharedFuture() {
        val repository = C.M_2()
        val cameraX = w.v_2(repository) { queued += it }
        val first = Camera()
        val second = Camera()
        // second is added only after the first shutdown call. The second call must therefore reuse
        // the pending shared future, which assertSame checks below.
        repository.b["first"] = first
        val completer = T.i_2()
        assertEquals("CameraX shutdownInternal", CallbackDispatcher(21, cameraX).H(completer))
        val shared = repository.d
        repository.b["second"] = second
        CallbackDispatcher(21, cameraX).H(T.i_2())
        assertSame(shared, repository.d)
        assertEquals(listOf(1, 1), listOf(first.releases, second.releases))
        assertEquals(2, cameraX.n.calls)
        assertTrue(repository.b.isEmpty())
        // second is still releasing, so the shared future stays pending and neither call has
        // queued its completion yet.
        first.done.complete()
        assertEquals(setOf(second), repository.c)
        assertTrue(queued.isEmpty())
        // Once the last release completes, d is cleared and both calls queue a completion, so
        // queued holds 2. task(0) is the first call's: mode 9 with cameraX and its completer.
        second.done.complete()
        assertEquals(listOf(2, null), listOf(queued.size, repository.d))
        assertEquals(listOf(9, cameraX, completer), task())
    }

    @Test
    fun shutdownWithNoOpenCamerasMakesNoFutureAndCompletesAtOnce() {
        val repository = C.M_2()
        val cameraX = w.v_2(repository) { queued += it }
        val completer = T.i_2()
        // With no open cameras, no shared future is made and the completion is queued during the
        // call itself.
        CallbackDispatcher(21, cameraX).H(completer)
        assertNull(repository.d)
        assertEquals(listOf(9, cameraX, completer), task())
    }

    @Test
    fun captureResultIsForwarded() {
        val results = mutableListOf<w.k0>()
        val result = w.k0()
        CallbackDispatcher(1, object : V3.g_2 { override fun a(result: w.k0) { results += result } }).a(result)
        assertEquals(listOf(result), results)
    }

    @Test
    fun acceptHandsTheValueToEachModesHandlerWithTheTarget() {
        // Each row holds a mode, the recorder expected to see the call, the method name it
        // records, and a fresh target.
        val cases = listOf(listOf(0, DeviceConnector, "v", c_2()), listOf(4, DeviceConnector, "t", c_2()),
            listOf(6, ReactiveBleClient, "a", h_2()), listOf(7, ReactiveBleClient, "c", h_2()),
            listOf(8, BleStatusHandler, "e", StatusTarget()), listOf(9, BleStatusHandler, "d", StatusTarget()),
            listOf(10, CharNotificationHandler, "b", NotifyTarget()), listOf(11, CharNotificationHandler, "a", NotifyTarget()),
            listOf(12, DeviceConnectionHandler, "a", D.g_2()),
            listOf(13, ScanDevicesHandler, "d", ScanTarget()), listOf(14, ScanDevicesHandler, "c", ScanTarget()))
        // Destructuring a List yields each element as Any, hence the casts below.
        for ((mode, handler, name, target) in cases) {
            // Each row gets a new value, so a stale call left on a shared recorder cannot match.
            val value = Any()
            CallbackDispatcher(mode as Int, target).accept(value)
            assertEquals("mode $mode", listOf(name, target, value), (handler as Recorder).calls.last())
        }
        var cleared = 0
        // The weights 1 and 10 add up to 11 when each entry is cleared once; a skipped entry
        // leaves 1 or 10.
        val entry = object : w3.c_2 { override fun c() { cleared++ } }
        val other = object : w3.c_2 { override fun c() { cleared += 10 } }
        CallbackDispatcher(24, setOf(entry, other)).accept(null)
        assertEquals(11, cleared)
    }

    @Test
    fun servicesDescriptionIsBuiltOnlyWhenTheLogGatePasses() {
        val device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")
        shadowOf(device).setName("Lamp")
        // Expands a 16-bit assigned number onto the Bluetooth base UUID, e.g. "180f" to
        // 0000180f-0000-1000-8000-00805f9b34fb, which is the form the name tables recognise.
        fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
        val battery = BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val level = BluetoothGattCharacteristic(uuid("2a19"), BluetoothGattCharacteristic.PROPERTY_READ, 0)
        level.addDescriptor(BluetoothGattDescriptor(uuid("2902"), 0))
        battery.addCharacteristic(level)
        val custom = BluetoothGattService(UUID(1, 2), BluetoothGattService.SERVICE_TYPE_SECONDARY)
        custom.addCharacteristic(BluetoothGattCharacteristic(UUID(3, 4), 0, 0))
        val dispatcher = CallbackDispatcher(1, y3.b_2(ShadowBluetoothGatt.newInstance(device), x3.c_2()))
        val services = s3.r_2(listOf(battery, custom))
        u3.h_2.level = Log.INFO
        dispatcher.accept(services)
        assertTrue(ShadowLog.getLogsForTag("u3.h_2").isEmpty())
        u3.h_2.level = Log.VERBOSE
        // The level is shared, so finally restores INFO and a failing accept cannot leave VERBOSE
        // on for later tests.
        try { dispatcher.accept(services) } finally { u3.h_2.level = Log.INFO }
        val logs = ShadowLog.getLogsForTag("u3.h_2").map { it.msg }
        assertEquals("Preparing services description", logs[0])
        val text = logs[1]
        // Services built with these constructors keep instance id 0, and UUIDs off the base UUID
        // get the Unknown names.
        assertTrue(text.contains("\nPERIPHERAL NAME: Lamp\n"))
        assertTrue(text.contains("\n\nPrimary Service - Battery Service (${uuid("180f")})\nInstance ID: 0\n-> Characteristics:" +
            "\n\t* Battery Level (${uuid("2a19")})\n\t  Properties: "))
        assertTrue(text.contains("\n\t  -> Descriptors: \n\t\t* Client Characteristic Configuration (${uuid("2902")})\n\n"))
        assertTrue(text.contains("\n\nSecondary Service - Unknown service (${UUID(1, 2)})\nInstance ID: 0\n-> Characteristics:" +
            "\n\t* Unknown characteristic (${UUID(3, 4)})\n\t  Properties: "))
        // Only the battery characteristic has a descriptor, so the Descriptors header appears
        // exactly once.
        assertEquals(1, Regex("-> Descriptors").findAll(text).count())
    }

    @Test
    fun zslTakesTheLatestImageAndLogsStateErrorsWhileOtherReadersBumpTheCounter() {
        val zsl = p.y0_2()
        val image = w.Z_2()
        // The second reader's null result is expected to add nothing to the stored images.
        CallbackDispatcher(19, zsl).b(object : C.k0 { override fun acquireLatestImage() = image })
        CallbackDispatcher(19, zsl).b(object : C.k0 { override fun acquireLatestImage(): w.Z_2? = null })
        assertEquals(listOf(image), zsl.c.images)
        // single() requires exactly one log line under this tag, so only the thrown exception was
        // logged, not the null result.
        CallbackDispatcher(19, zsl).b(object : C.k0 { override fun acquireLatestImage() = throw IllegalStateException("closed") })
        assertEquals("Failed to acquire latest image IllegalStateException = closed",
            ShadowLog.getLogsForTag("ZslControlImpl").single().msg)
        val owner = w.c0_2()
        val reader = object : C.k0 { override fun acquireLatestImage() = image }
        CallbackDispatcher(3, owner).b(reader)
        assertEquals(1, owner.S)
        assertEquals(listOf(reader), owner.readers)
    }

    @Test
    fun noBackupDatabaseHelperNeedsAName() {
        val context = RuntimeEnvironment.getApplication()
        val callback = H0.C_2(1)
        // Expects a helper built with the no-backup flag set that keeps the configuration's name
        // and callback.
        val helper = CallbackDispatcher(0, context).c(R0.b_2("events.db", callback)) as S0.h_2
        assertEquals(listOf<Any>("events.db", callback, true), listOf(helper.name, helper.callback, helper.noBackup))
        for (name in listOf(null, "")) {
            val e = assertThrows(IllegalArgumentException::class.java) { CallbackDispatcher(0, context).c(R0.b_2(name, callback)) }
            assertEquals("Must set a non-null database name to a configuration that uses the no backup directory.", e.message)
        }
    }

    @Test
    fun keyEventReplyHandsTheHandledFlagOn() {
        val flags = mutableListOf<Boolean>()
        val dispatcher = CallbackDispatcher(0, B.f(0, object : B.j_2 { override fun e(handled: Boolean) { flags += handled } }))
        // Only a reply whose handled is true yields true. A null reply, a missing key and a
        // non-boolean value each yield false.
        for (reply in listOf(JSONObject("{\"handled\":true}"), null, JSONObject("{}"), JSONObject("{\"handled\":\"maybe\"}")))
            dispatcher.j(reply)
        assertEquals(listOf(true, false, false, false), flags)
        assertEquals(2, ShadowLog.getLogsForTag("KeyEventChannel").size)
    }

    @Test
    fun connectionTransformWrapsTheUpstream() {
        val target = f()
        val upstream = t4.g_2()
        assertEquals(listOf(target, upstream), CallbackDispatcher(0, target).t(upstream).let { listOf(it.transform, it.upstream) })
    }

    @Test
    fun testModesUseTheirPredicatesAndOtherwiseCompareWithTheTarget() {
        val value = Any()
        val cases = listOf(listOf(2, DeviceConnector, "s", h_2()), listOf(3, DeviceConnector, "q", h_2()),
            listOf(5, ReactiveBleClient, "G", H0.F_2()))
        for ((mode, predicate, name, target) in cases) {
            (predicate as Recorder).answer = true
            // The predicates are shared (DeviceConnector serves two rows), so none may keep
            // answering true for later rows and tests.
            try { assertTrue(CallbackDispatcher(mode as Int, target).test(value)) } finally { predicate.answer = false }
            assertEquals(listOf(name, target, value), predicate.calls.last())
        }
        val entry = B3.g_2()
        // B3.g_2 does not override equals, so only the very same instance is expected to pass.
        assertTrue(CallbackDispatcher(1, entry).test(entry))
        assertFalse(CallbackDispatcher(1, entry).test(B3.g_2()))
    }
}
