package camerax.feature

import android.bluetooth.BluetoothGattDescriptor
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.A_2
import androidx.profileinstaller.ProfileInstallReceiver
import arch.Mapper
import ble.Condition
import ble.DescriptorEntry
import camerabase.CameraConfigException
import camerabase.ImageInfoWrapper
import cameracore.ImageFrame
import cameracore.SizedImageFrame
import cameraimpl.CameraInfoSource
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderSource
import cameraimpl.TagValues
import com.niodyouwoh.dalora.MainActivity
import completer.ResultCompleter
import completion.TaskSource
import crypto.EngineProvider
import featureoption.FeatureOption
import featureselection.FeatureSelection
import futures.ListFuture
import gmsapi.ApiCall
import gmsapi.ApiClient
import gmsapi.ApiRequest
import gmsapi.ApiServiceProxy
import gmsapi.ResultCallbackStub
import imageinfo.ImageMetadata
import imagereader.BackingImageReader
import io.flutter.embedding.engine.renderer.k_2
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import recycler.RecyclerLayoutManager
import recycler.RecyclerLayoutParams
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
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeoutException
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class ProxyAdapterTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Records what a method call is answered with, as the channel replies: [result] or [code, message, details]. */
    private class Replies : MethodChannel.Result {
        val replies = mutableListOf<Any?>()
        override fun success(result: Any?) { replies.add(listOf(result)) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(listOf(errorCode, errorMessage, errorDetails)) }
        override fun notImplemented() { replies += "notImplemented" }
    }

    @Test
    fun constructorsPickTheirDefaultTargetsByKind() {
        assertTrue(ProxyAdapter(8).target is A_2)
        assertTrue(ProxyAdapter(14).target is SparseIntArray)
        assertNull(ProxyAdapter(26).target)
        assertTrue(ProxyAdapter(3).target is PriorityBlockingQueue<*>)
        val request = ApiRequest(Bundle())
        ProxyAdapter(ApiCall(), request).let { assertEquals(22, it.mKind); assertSame(request, it.target) }
        ProxyAdapter(widget.WidgetWrapper()).let { assertEquals(28, it.mKind); assertTrue(it.target is CopyOnWriteArrayList<*>) }
    }

    @Test
    fun sendTransactionWritesTokenCallbackRequestAndNullBinderOneWay() {
        val seen = mutableListOf<Any?>()
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("test.Service")
                val callback = data.readStrongBinder() as ResultCallbackStub
                seen.addAll(listOf(code, flags, callback.source, callback.kind))
                seen.add(data.readTypedObject(ApiRequest.CREATOR)!!.data.getString("k"))
                seen.add(data.readStrongBinder())
                return true
            }
        }
        val source = TaskSource()
        val request = ApiRequest(Bundle().apply { putString("k", "v") })
        ProxyAdapter(ApiCall(), request).sendTransaction(ApiClient(ApiServiceProxy(remote, "test.Service")), source)
        assertEquals(listOf(2, Binder.FLAG_ONEWAY, source, 1, "v", null), seen)
    }

    @Test
    fun recyclerBoundsTakeParentPaddingAndChildInsetsAndMargins() {
        val parent = object : ViewGroup(context) { override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {} }
        parent.setPadding(5, 0, 7, 0)
        val child = View(context)
        parent.addView(child, RecyclerLayoutParams(100, 10).apply { leftMargin = 4; rightMargin = 4; decorInsets.set(8, 0, 8, 0) })
        child.layout(100, 0, 200, 10)
        val bounds = ProxyAdapter(0, RecyclerLayoutManager(parent).apply { mWidth = 300 })
        assertSame(child, bounds.getChildAt(0))
        assertNull(bounds.getChildAt(1))
        assertEquals(listOf(5, 293, 88, 212), listOf(bounds.getChildCount(), bounds.getRemainingCount(), bounds.getDecoratedLeft(child), bounds.getDecoratedRight(child)))
    }

    @Test
    fun scannerChannelAnswersZeroAndSetBGServiceReachesTheHandler() {
        val activity = DartSide.start()
        assertEquals(listOf(0), DartSide.call(activity, MainActivity.SCANNER_CHANNEL, "setBGService"))
        assertEquals(listOf(0), DartSide.call(activity, MainActivity.SCANNER_CHANNEL, "start"))
        val handler = MobileScannerHandler()
        val replies = Replies()
        ProxyAdapter(0, handler).onMethodCall(MethodCall("setBGService", null), replies)
        ProxyAdapter(0, handler).onMethodCall(MethodCall("stop", null), replies)
        assertEquals(1, handler.backgroundServiceRequests)
        assertEquals(listOf(listOf(0), listOf(0)), replies.replies)
    }

    @Test
    fun loadTransportContextsSchedulesEachContextWithEventsOnceAfterTheTransaction() {
        val store = EventDatabase(context, null)
        val db = store.getDatabase()
        for ((id, name) in listOf(1 to "a", 2 to "b", 3 to "c")) {
            db.execSQL("INSERT INTO transport_contexts (_id, backend_name, priority) VALUES (?, ?, ?)", arrayOf<Any>(id, name, id))
        }
        for (contextId in listOf(1, 1, 3)) db.execSQL("INSERT INTO events (context_id) VALUES (?)", arrayOf<Any>(contextId))
        val scheduled = mutableListOf<String>()
        val adapter = ProxyAdapter(0, ContextRescheduler(store) { c, n, force -> scheduled += "${c.backendName} ${c.priority} $n $force ${db.inTransaction()}" })
        assertNull(adapter.loadTransportContexts())
        assertEquals(listOf("a 1 1 false false", "c 3 1 false false"), scheduled.sorted())
    }

    @Test
    fun streamObserverRelaysToDownstreamAndKeepsTheFirstSubscription() {
        val events = mutableListOf<Any?>()
        val relay = ObserverRelay(object : StreamObserver {
            override fun onSubscribe(disposable: DisposableHandle) { events += disposable }
            override fun onResult(o: Any?) { events += o }
            override fun onError(e: Throwable) { events += e }
            override fun onComplete() { events += "complete" }
        })
        val adapter = ProxyAdapter(0, relay)
        val error = IOException()
        adapter.onResult("x")
        adapter.onError(error)
        adapter.onComplete()
        val first = object : DisposableHandle {}
        adapter.onSubscribe(first)
        adapter.onSubscribe(object : DisposableHandle {})
        assertEquals(listOf("x", error, "complete"), events)
        assertSame(first, relay.subscription)
    }

    @Test
    fun testComparesDescriptorsForKind4ElsePassesWhileNotMet() {
        val descriptor = BluetoothGattDescriptor(UUID.randomUUID(), 0)
        assertTrue(ProxyAdapter(4, descriptor).test(DescriptorEntry(descriptor)))
        assertFalse(ProxyAdapter(4, descriptor).test(DescriptorEntry(BluetoothGattDescriptor(UUID.randomUUID(), 0))))
        var met = false
        val predicate = ProxyAdapter(0, object : Condition { override fun isMet() = met })
        assertTrue(predicate.test(5L))
        met = true
        assertFalse(predicate.test(null))
    }

    @Test
    fun imageReaderProxyDelegatesRelaysListenersAndWrapsImages() {
        val frame = object : ImageFrame {
            override fun getWidth() = 64
            override fun getHeight() = 48
            override fun getImageInfo() = ImageInfoWrapper(ImageMetadata(null, TagValues.EMPTY, 42L))
        }
        val calls = mutableListOf<String>()
        val listeners = mutableListOf<ImageAvailableListener>()
        val reader = object : BackingImageReader {
            override fun getImageFormat() = 35
            override fun getMaxImages() = 4
            override fun addListener(listener: ImageAvailableListener, executor: java.util.concurrent.Executor) { listeners += listener }
            override fun acquireNextImage() = frame
            override fun acquireLatestImage(): ImageFrame? = null
            override fun cancelCapture() { calls += "cancel" }
            override fun getWidth() = 640
            override fun getHeight() = 480
            override fun getSurface() = throw UnsupportedOperationException()
            override fun close() { calls += "close" }
        }
        val proxy = ProxyAdapter(0, reader)
        assertEquals(listOf(35, 4, 640, 480), listOf(proxy.getImageFormat(), proxy.getMaxImages(), proxy.getWidth(), proxy.getHeight()))
        proxy.cancelCapture()
        proxy.close()
        assertEquals(listOf("cancel", "close"), calls)
        val notified = mutableListOf<ImageReaderSource>()
        proxy.addListener({ notified += it }, Runnable::run)
        listeners.single().onImageAvailable(reader)
        assertSame(proxy, notified.single())
        val wrapped = proxy.acquireNextImage() as SizedImageFrame
        assertSame(frame, wrapped.image)
        assertEquals(Size(64, 48), wrapped.size)
        assertEquals(42L, wrapped.getImageInfo().getTimestamp())
        assertNull(proxy.acquireLatestImage())
    }

    @Test
    fun futuresSetTheCompleterOnceMapReadyCopyListsAndFailOnlyOnTimeout() {
        val future = ListFuture()
        val resolver = ProxyAdapter(0, future)
        val completer = ResultCompleter()
        assertEquals("ListFuture[$resolver]", resolver.setFutureResult(completer))
        assertSame(completer, future.completer)
        assertThrows(IllegalStateException::class.java) { resolver.setFutureResult(ResultCompleter()) }
        val mapped = ProxyAdapter(0, Mapper { (it as String).uppercase() }).apply("b")
        assertTrue(mapped.isDone)
        assertEquals("B", mapped.get())
        val list = mutableListOf(1, 2)
        val listDone = ResultCompleter().also { ProxyAdapter(7, it).onResult(list) }
        list += 3
        assertEquals(listOf(1, 2), listDone.value)
        val timeout = TimeoutException()
        assertSame(timeout, ResultCompleter().also { ProxyAdapter(0, it).onFutureFailure(timeout) }.exception)
        val other = ResultCompleter().also { ProxyAdapter(0, it).onFutureFailure(IOException()) }
        assertEquals(emptyList<Any>(), other.value)
        assertNull(other.exception)
    }

    @Test
    fun onPermissionResultAnswersGrantedDeniedPendingAndUnknown() {
        fun answer(error: String?) = Replies().also { ProxyAdapter(0, it).onPermissionResult(error) }.replies.single()
        assertEquals(listOf(true), answer(null))
        assertEquals(listOf(false), answer("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED"))
        assertEquals(listOf("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", "Another request is ongoing and multiple requests cannot be handled at once.", null),
            answer("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING"))
        assertEquals(listOf("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null), answer("other"))
    }

    @Test
    fun algorithmProfileInstallerRenderSurfaceAndBaselineProfile() {
        val lookup = ProxyAdapter(0, EngineProvider())
        assertEquals("AES/CBC/PKCS5Padding", (lookup.resolveAlgorithm("AES/CBC/PKCS5Padding") as Cipher).algorithm)
        assertThrows(NoSuchAlgorithmException::class.java) { lookup.resolveAlgorithm("NoSuchCipher") }

        val receiver = ProfileInstallReceiver()
        val installer = ProxyAdapter(0, receiver)
        ShadowLog.clear()
        installer.onProfileCompressed()
        installer.onInstallResult(7, IOException())
        assertEquals(7, receiver.resultCode)
        installer.onInstallResult(9, null)
        installer.onInstallResult(1, null)
        assertEquals(1, receiver.resultCode)
        assertEquals(listOf("${Log.DEBUG} DIAGNOSTIC_PROFILE_IS_COMPRESSED", "${Log.ERROR} RESULT_IO_EXCEPTION", "${Log.DEBUG} ", "${Log.DEBUG} RESULT_INSTALL_SUCCESS"),
            ShadowLog.getLogsForTag("ProfileInstaller").map { "${it.type} ${it.msg}" })

        val host = RendererHost()
        val surface = k_2()
        ProxyAdapter(0, host).setRenderSurface(surface)
        assertSame(surface, host.renderer)
        ProxyAdapter(0, host).clearRenderSurface()
        assertNull(host.renderer)

        val buffer = ByteBuffer.wrap(byteArrayOf(1, 2, 3))
        ProxyAdapter(0).readBaselineProfile(buffer, null)
        assertEquals(0, buffer.remaining())
    }

    private class Feature(val name: String, val supported: Boolean = true) : FeatureOption {
        override fun isSupportedBy(camera: CameraInfoSource, config: FeatureSessionConfig) = supported
        override fun toString() = name
    }

    @Test
    fun resolveFeatureGroupPrefersEarlierCandidatesAndFallsBack() {
        val base = Feature("base")
        val a = Feature("A")
        val b = Feature("B")
        val config = FeatureSessionConfig(setOf(base), emptyList())
        val tried = mutableListOf<Set<FeatureOption>>()
        val camera = object : CameraInfoSource {
            override fun checkResolvedFeatureGroup(config: FeatureSessionConfig, group: FeatureSelection) {
                tried += group.features
                if (b in group.features && a in group.features) throw IllegalArgumentException()
            }
        }
        val resolver = ProxyAdapter(0, camera)
        assertEquals(Supported(FeatureSelection(setOf(base, a))), resolver.resolveFeatureGroup(config, arrayListOf(a, b), 0, emptyList()))
        assertEquals(listOf(setOf(base, a, b), setOf(base, a)), tried)
        assertEquals(Supported(FeatureSelection(setOf(base))), resolver.resolveFeatureGroup(config, arrayListOf(Feature("C", false)), 0, emptyList()))
        val rejecting = object : CameraInfoSource {
            override fun checkResolvedFeatureGroup(config: FeatureSessionConfig, group: FeatureSelection) = throw CameraConfigException("no")
        }
        assertSame(Unsupported, ProxyAdapter(0, rejecting).resolveFeatureGroup(config, arrayListOf(a), 0, emptyList()))
    }

    @Test
    fun groupCountCountsFullGroups() {
        assertEquals(2, ProxyAdapter.groupCount(5, 2))
        assertEquals(3, ProxyAdapter.groupCount(6, 2))
        assertEquals(4, ProxyAdapter.groupCount(3, 0))
    }
}
