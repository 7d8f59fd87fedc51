/*
 * Exercises ProxyAdapter, which is built from a kind number, a target or both, and behaves
 * according to what it wraps. The tests cover default targets, a one-way Binder call, recycler
 * bounds, scanner and permission replies, transport scheduling, observer and image reader
 * forwarding, futures, cipher lookup, profile logging, render binding and feature-group
 * resolution. Each test wraps a real or hand-made target and asserts on what reaches it or comes
 * back. Replies and Feature are small fakes for the channel and feature-group tests.
 */
package camerax.feature

import android.bluetooth.BluetoothGattDescriptor
import android.os.*
import android.util.*
import android.view.*
import androidx.lifecycle.A_2
import androidx.profileinstaller.ProfileInstallReceiver
import arch.Mapper
import ble.*
import camerabase.*
import cameracore.*
import cameraimpl.*
import com.niodyouwoh.dalora.MainActivity
import completer.ResultCompleter
import completion.TaskSource
import crypto.EngineProvider
import featureoption.FeatureOption
import featureselection.FeatureSelection
import futures.ListFuture
import gmsapi.*
import imageinfo.ImageMetadata
import imagereader.BackingImageReader
import io.flutter.embedding.engine.renderer.k_2
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import recycler.*
import render.RendererHost
import rxdispose.DisposableHandle
import rxobserve.StreamObserver
import rxops.ObserverRelay
import scanner.MobileScannerHandler
import session.FeatureSessionConfig
import testsupport.DartSide
import transportstore.EventDatabase
import transportupload.ContextRescheduler
import java.io.IOException
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.*
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class ProxyAdapterTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Records each result, or the error's code. */
    private class Replies : MethodChannel.Result {
        val replies = mutableListOf<Any?>()
        override fun success(result: Any?) { replies.add(result) }
        override fun error(code: String, message: String?, details: Any?) { replies.add(code) }
        // Not-implemented calls add nothing, so they never show up in the list.
        override fun notImplemented() {}
    }

    /**
     * Given only a kind, the adapter builds its own target, and kind 26 has none. The other
     * constructors set kind 22 for a call with a request and kind 28 for a widget wrapper.
     */
    @Test
    fun constructorsPickDefaultTargets() {
        assertEquals(listOf(A_2::class, SparseIntArray::class, null, PriorityBlockingQueue::class),
            listOf(8, 14, 26, 3).map { ProxyAdapter(it).target?.let { t -> t::class } })
        assertEquals(22, ProxyAdapter(ApiCall(), ApiRequest(Bundle())).mKind)
        assertTrue(ProxyAdapter(widget.WidgetWrapper()).run { mKind == 28 && target is CopyOnWriteArrayList<*> })
    }

    @Test
    fun sendTransactionWritesInOrderOneWay() {
        val seen = mutableListOf<Any?>()
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // The reads follow the order the adapter writes: the interface token, the
                // callback, the request, then a trailing binder.
                data.enforceInterface("test.Service")
                val callback = data.readStrongBinder() as ResultCallbackStub
                seen.addAll(listOf(code, flags, callback.source, callback.kind, data.readTypedObject(ApiRequest.CREATOR)!!.data.getString("k"), data.readStrongBinder()))
                return true
            }
        }
        val source = TaskSource()
        ProxyAdapter(ApiCall(), ApiRequest(Bundle().apply { putString("k", "v") })).sendTransaction(ApiClient(ApiServiceProxy(remote, "test.Service")), source)
        // Code 2 goes one-way, the callback carries the task source and kind 1, and the bundle
        // arrives intact.
        assertEquals(listOf(2, Binder.FLAG_ONEWAY, source, 1, "v", null), seen)
    }

    @Test
    fun recyclerBounds() {
        val parent = object : ViewGroup(context) { override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {} }
        parent.setPadding(5, 0, 7, 0)
        val child = View(context)
        parent.addView(child, RecyclerLayoutParams(100, 10).apply { leftMargin = 4; rightMargin = 4; decorInsets.set(8, 0, 8, 0) })
        child.layout(100, 0, 200, 10)
        val bounds = ProxyAdapter(0, RecyclerLayoutManager(parent).apply { mWidth = 300 })
        // Decorated left is 100 − 8 − 4 = 88 and right is 200 + 8 + 4 = 212. The 5 matches the
        // left padding, and 293 is the width of 300 less the right padding of 7.
        assertEquals(listOf(child, null, 5, 293, 88, 212), bounds.run {
            listOf(getChildAt(0), getChildAt(1), getChildCount(), getRemainingCount(), getDecoratedLeft(child), getDecoratedRight(child))
        })
    }

    @Test
    fun scannerChannelCalls() {
        val activity = DartSide.start()
        for (method in listOf("setBGService", "start")) assertEquals(listOf(0), DartSide.call(activity, MainActivity.SCANNER_CHANNEL, method))
        val handler = MobileScannerHandler()
        for (method in listOf("setBGService", "stop")) ProxyAdapter(0, handler).onMethodCall(MethodCall(method, null), Replies())
        // Only setBGService counts as a request, and stop adds nothing.
        assertEquals(1, handler.backgroundServiceRequests)
    }

    @Test
    fun loadTransportContextsSchedulesContextsWithEvents() {
        val store = EventDatabase(context, null)
        val db = store.getDatabase()
        for ((id, name) in listOf(1 to "a", 2 to "b", 3 to "c"))
            // There are three contexts whose priority equals their id, but only contexts 1 (twice)
            // and 3 have events.
            db.execSQL("INSERT INTO transport_contexts (_id, backend_name, priority) VALUES (?, ?, ?)", arrayOf<Any>(id, name, id))
        for (contextId in listOf(1, 1, 3)) db.execSQL("INSERT INTO events (context_id) VALUES (?)", arrayOf<Any>(contextId))
        val scheduled = mutableListOf<String>()
        val adapter = ProxyAdapter(0, ContextRescheduler(store) { c, n, force -> scheduled += "${c.backendName} ${c.priority} $n $force ${db.inTransaction()}" })
        assertNull(adapter.loadTransportContexts())
        // Each context with events is scheduled once, with attempt 1, no force and no open
        // transaction, and the method returns null.
        assertEquals(listOf("a 1 1 false false", "c 3 1 false false"), scheduled.sorted())
    }

    @Test
    fun streamObserverRelay() {
        val events = mutableListOf<Any?>()
        val relay = ObserverRelay(object : StreamObserver {
            override fun onSubscribe(disposable: DisposableHandle) { events += disposable }
            override fun onResult(o: Any?) { events += o }
            override fun onError(e: Throwable) { events += e }
            override fun onComplete() { events += "complete" }
        })
        val adapter = ProxyAdapter(0, relay)
        val error = IOException()
        val first = object : DisposableHandle {}
        // Result, error and completion pass through even before any subscription, but onSubscribe
        // is not forwarded.
        adapter.run { onResult("x"); onError(error); onComplete(); onSubscribe(first); onSubscribe(object : DisposableHandle {}) }
        assertEquals(listOf("x", error, "complete"), events)
        // The first subscription is kept and the second is ignored.
        assertSame(first, relay.subscription)
    }

    @Test
    fun testComparesDescriptorsElseNotYetMet() {
        val descriptor = BluetoothGattDescriptor(UUID.randomUUID(), 0)
        // Kind 4 matches only an entry holding the same descriptor it was built with.
        assertTrue(ProxyAdapter(4, descriptor).test(DescriptorEntry(descriptor)))
        assertFalse(ProxyAdapter(4, descriptor).test(DescriptorEntry(BluetoothGattDescriptor(UUID.randomUUID(), 0))))
        var met = false
        val predicate = ProxyAdapter(0, Condition { met })
        // Around a Condition, the test answers true while the condition is unmet and false once it
        // is met, whatever the argument.
        assertTrue(predicate.test(5L))
        met = true
        assertFalse(predicate.test(null))
    }

    @Test
    fun imageReaderProxy() {
        val frame = object : ImageFrame {
            override fun getWidth() = 64
            override fun getHeight() = 48
            override fun getImageInfo() = ImageInfoWrapper(ImageMetadata(null, TagValues.EMPTY, 42L))
        }
        val listeners = mutableListOf<ImageAvailableListener>()
        val reader = object : BackingImageReader {
            override fun getImageFormat() = 35
            override fun getMaxImages() = 4
            override fun addListener(listener: ImageAvailableListener, executor: Executor) { listeners += listener }
            override fun acquireNextImage() = frame
            override fun acquireLatestImage(): ImageFrame? = null
            override fun cancelCapture() {}
            override fun getWidth() = 640
            override fun getHeight() = 480
            override fun getSurface() = TODO()
            override fun close() {}
        }
        val proxy = ProxyAdapter(0, reader)
        assertEquals(listOf(35, 4, 640, 480), listOf(proxy.getImageFormat(), proxy.getMaxImages(), proxy.getWidth(), proxy.getHeight()))
        val notified = mutableListOf<Any>()
        proxy.addListener({ notified += it }, Runnable::run)
        listeners.single().onImageAvailable(reader)
        // The listener receives the proxy, not the backing reader.
        assertEquals(listOf(proxy), notified)
        val wrapped = proxy.acquireNextImage() as SizedImageFrame
        // The wrapper keeps the frame, takes the size 64 by 48 from it and passes the timestamp
        // through.
        assertEquals(listOf(frame, Size(64, 48), 42L), listOf(wrapped.image, wrapped.size, wrapped.getImageInfo().getTimestamp()))
        assertNull(proxy.acquireLatestImage())
    }

    @Test
    fun futures() {
        val future = ListFuture()
        val resolver = ProxyAdapter(0, future)
        val completer = ResultCompleter()
        assertEquals("ListFuture[$resolver]", resolver.setFutureResult(completer))
        assertSame(completer, future.completer)
        // A second completer is refused.
        assertThrows(IllegalStateException::class.java) { resolver.setFutureResult(ResultCompleter()) }
        // A Mapper wrapper returns a future that is already done with the mapped value.
        val mapped = ProxyAdapter(0, Mapper { (it as String).uppercase() }).apply("b")
        assertTrue(mapped.isDone && mapped.get() == "B")
        val list = mutableListOf(1, 2)
        val listDone = ResultCompleter().also { ProxyAdapter(7, it).onResult(list) }
        list += 3
        // Kind 7 stores a copy, so the 3 added later is not seen.
        assertEquals(listOf(1, 2), listDone.value)
        val timeout = TimeoutException()
        // A TimeoutException becomes the failure, while other errors complete with an empty list
        // and no exception.
        assertSame(timeout, ResultCompleter().also { ProxyAdapter(0, it).onFutureFailure(timeout) }.exception)
        val other = ResultCompleter().also { ProxyAdapter(0, it).onFutureFailure(IOException()) }
        assertTrue(other.value == emptyList<Any>() && other.exception == null)
    }

    @Test
    fun onPermissionResult() {
        fun answer(error: String?) = Replies().also { ProxyAdapter(0, it).onPermissionResult(error) }.replies.single()
        val pending = "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING"
        // No error answers true, a denial answers false, the pending code passes through, and
        // anything else becomes the generic error.
        assertEquals(listOf(true, false, pending, "MOBILE_SCANNER_GENERIC_ERROR"),
            listOf(null, "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED", pending, "other").map(::answer))
    }

    @Test
    fun algorithmInstallerRenderAndBaselineProfile() {
        val lookup = ProxyAdapter(0, EngineProvider())
        assertEquals("AES/CBC/PKCS5Padding", (lookup.resolveAlgorithm("AES/CBC/PKCS5Padding") as Cipher).algorithm)
        assertThrows(NoSuchAlgorithmException::class.java) { lookup.resolveAlgorithm("NoSuchCipher") }

        val receiver = ProfileInstallReceiver()
        val installer = ProxyAdapter(0, receiver)
        installer.onProfileCompressed()
        installer.onInstallResult(7, IOException())
        assertEquals(7, receiver.resultCode)
        installer.onInstallResult(9, null)
        // An IOException result is logged at error level and sets code 7, and a null error logs an
        // empty debug message.
        assertEquals(listOf("${Log.DEBUG} DIAGNOSTIC_PROFILE_IS_COMPRESSED", "${Log.ERROR} RESULT_IO_EXCEPTION", "${Log.DEBUG} "),
            ShadowLog.getLogsForTag("ProfileInstaller").map { "${it.type} ${it.msg}" })

        val host = RendererHost()
        val surface = k_2()
        val binding = ProxyAdapter(0, host)
        binding.setRenderSurface(surface)
        assertSame(surface, host.renderer)
        binding.clearRenderSurface()
        assertNull(host.renderer)

        val buffer = ByteBuffer.wrap(byteArrayOf(1, 2, 3))
        ProxyAdapter(0).readBaselineProfile(buffer, null)
        // The whole buffer is consumed, even with a null second argument.
        assertEquals(0, buffer.remaining())
    }

    private class Feature(val name: String, val supported: Boolean = true) : FeatureOption {
        /**
         * Support is fixed per feature, whatever the camera or config.
         */
        override fun isSupportedBy(camera: CameraInfoSource, config: FeatureSessionConfig) = supported
        /**
         * The name makes failing feature sets readable.
         */
        override fun toString() = name
    }

    @Test
    fun resolveFeatureGroup() {
        val (base, a, b) = listOf("base", "A", "B").map { Feature(it) }
        val config = FeatureSessionConfig(setOf(base), emptyList())
        val tried = mutableListOf<Set<FeatureOption>>()
        // Records each group asked about and rejects any group holding both A and B.
        val resolver = ProxyAdapter(0, CameraInfoSource { _, group ->
            tried += group.features
            if (b in group.features && a in group.features) throw IllegalArgumentException()
        })
        assertEquals(Supported(FeatureSelection(setOf(base, a))), resolver.resolveFeatureGroup(config, arrayListOf(a, b), 0, emptyList()))
        // Resolution first tries the base with every requested feature, then after the rejection
        // retries without B, the last one added.
        assertEquals(listOf(setOf(base, a, b), setOf(base, a)), tried)
        // An unsupported feature is left out, leaving only the base.
        assertEquals(Supported(FeatureSelection(setOf(base))), resolver.resolveFeatureGroup(config, arrayListOf(Feature("C", false)), 0, emptyList()))
        val rejecting = CameraInfoSource { _, _ -> throw CameraConfigException("no") }
        // A CameraConfigException makes the whole group Unsupported.
        assertSame(Unsupported, ProxyAdapter(0, rejecting).resolveFeatureGroup(config, arrayListOf(a), 0, emptyList()))
    }

    @Test
    fun groupCount() {
        // The pairs (5, 2), (6, 2) and (3, 0) give 2, 3 and 4, and a zero second argument returns
        // a count rather than throwing.
        assertEquals(listOf(2, 3, 4), listOf(5 to 2, 6 to 2, 3 to 0).map { ProxyAdapter.groupCount(it.first, it.second) })
    }
}
