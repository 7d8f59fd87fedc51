/*
 * One class implementing many callback, adapter and delegate interfaces, each method forwarding to
 * the object held in target and casting it to the type that method needs. A call on an adapter
 * whose target has another type throws ClassCastException, so each instance is meant to be driven
 * only through the interface its target matches. mKind matters in only a few places: it picks the
 * default target in the one-argument constructor and branches inside test and onResult. Beyond
 * pure delegation, the class sends a one-way binder transaction, reschedules stored transport
 * contexts, maps permission and profile-install results, and resolves camera feature groups by
 * recursive search. The companion object holds an image-wrapping helper and a group-counting
 * helper.
 */
package camerax.feature

import android.bluetooth.BluetoothGattDescriptor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Rect
import android.os.Parcel
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.A_2
import androidx.profileinstaller.ProfileInstallReceiver

import binder.BaseProxy
import binder.ParcelWriter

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

import arch.Mapper

import completer.CompleterResolver
import completer.ResultCompleter

import completion.TaskSource

import concurrency.FutureResult

import config.ConfigValue

import crypto.EngineLookup
import crypto.EngineProvider

import featureoption.FeatureOption
import featureselection.FeatureSelection

import flutterchannel.BinaryHandler
import flutterchannel.MessageDecoder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result as MethodResult

import futures.AsyncTransform
import futures.FutureListener
import futures.FutureUtils
import futures.ListFuture

import gmsapi.ApiCall
import gmsapi.ApiClient
import gmsapi.ApiRequest
import gmsapi.ApiServiceProxy
import gmsapi.ResultCallbackStub

import imageinfo.ImageMetadata

import imagereader.BackingImageReader

import inject.InstanceSource

import installer.InstallResultCallback

import io.flutter.embedding.engine.renderer.k_2

import messaging.BinaryReply

import recycler.BoundsCallback
import recycler.RecyclerLayoutManager
import recycler.RecyclerLayoutParams

import render.RendererBinding
import render.RendererHost

import rxdispose.DisposableHandle
import rxfunc.ItemPredicate
import rxinternal.DisposableSlots
import rxobserve.StreamObserver
import rxops.ObserverRelay

import scanner.MobileScannerHandler

import session.FeatureSessionConfig
import session.SessionHook

import tasks.RemoteInvocation

import transport.TransportContext
import transportstore.ContextListReader
import transportstore.EventDatabase
import transportsync.CriticalSection
import transportupload.ContextRescheduler

import util.CameraLog
import util.Checks
import util.FeatureGroupValidator

import widget.WidgetWrapper

import java.io.Serializable
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeoutException

import javax.crypto.NoSuchPaddingException

/**
 * Multi-purpose adapter: [mKind] selects the behaviour and [target] holds the wrapped object.
 */
class ProxyAdapter : ImageReaderSource, InstallResultCallback, StreamObserver, MethodCallHandler, FutureListener,
    SessionHook, ItemPredicate, AsyncTransform, CompleterResolver, EngineLookup, BoundsCallback, CriticalSection,
    RemoteInvocation, RendererBinding, BinaryHandler {

    /**
     * Read by test (4 compares descriptors) and onResult (7 completes with a list copy); any other
     * value takes the default branch of each.
     */
    @JvmField
    val mKind: Int

    /**
     * Mutable and untyped, so nothing checks it against mKind; each method casts it on every call.
     */
    @JvmField
    var target: Any?

    constructor(call: ApiCall, request: ApiRequest) : this(22, request)

    /**
     * The widget wrapper is not stored; the target is a new empty CopyOnWriteArrayList under kind
     * 22's neighbour, kind 28.
     */
    constructor(host: WidgetWrapper) : this(28, CopyOnWriteArrayList<Any>())

    /**
     * Default target by kind: 8 gets a fresh A_2, 14 a SparseIntArray, 26 null, and every other
     * kind a PriorityBlockingQueue.
     */
    constructor(kind: Int) : this(kind, when (kind) {
        8 -> A_2()
        14 -> SparseIntArray()
        26 -> null
        else -> PriorityBlockingQueue<Any>()
    })

    /**
     * Primary constructor; every other constructor delegates here.
     */
    constructor(kind: Int, target: Any?) {
        this.mKind = kind
        this.target = target
    }

    /**
     * Builds the parcel as interface token, a callback stub around the task source, the stored
     * request, then a null binder, and sends it one-way with code 2; the receiving service reads
     * fields in this order, so reordering writes would corrupt the call.
     */
    override fun sendTransaction(clientObject: Any?, completion: Any?) {
        val client: com.google.android.gms.common.internal.a_2 = clientObject as ApiClient
        val taskSource = completion as TaskSource
        val callback = ResultCallbackStub(taskSource, 1)
        val service: BaseProxy = client.q() as ApiServiceProxy
        val request = target as ApiRequest
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(service.descriptor)
        ParcelWriter.writeStrongInterface(parcel, callback)
        ParcelWriter.writeTypedObject(parcel, request)
        parcel.writeStrongBinder(null)
        service.transactOneway(parcel, 2)
    }

    override fun getChildAt(index: Int): View? = (target as RecyclerLayoutManager).getChildAt(index)

    override fun getChildCount(): Int = (target as RecyclerLayoutManager).getPaddingLeft()

    /**
     * Only "setBGService" does any work, yet every call, including unknown method names, replies
     * success(0).
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        if (call.method.equals("setBGService")) {
            (target as MobileScannerHandler).setBackgroundService()
        }
        result.success(0)
    }

    /**
     * Selects each context that has at least one event, schedules each with arguments 1 and false,
     * and always returns null.
     */
    override fun loadTransportContexts(): Any? {
        val rescheduler = target as ContextRescheduler
        val database: SQLiteDatabase = (rescheduler.store as EventDatabase).getDatabase()
        // endTransaction sits in finally so a failing query still closes the transaction; since
        // setTransactionSuccessful is then skipped, it rolls back.
        database.beginTransaction()
        val contexts = try {
            val list = EventDatabase.readCursor(
                database.rawQuery(
                    "SELECT distinct t._id, t.backend_name, t.priority, t.extras " +
                            "FROM transport_contexts AS t, events AS e " +
                            "WHERE e.context_id = t._id",
                    arrayOf<String>()
                ),
                ContextListReader.INSTANCE
            ) as List<*>
            database.setTransactionSuccessful()
            list
        } finally {
            database.endTransaction()
        }
        // Scheduling runs after the transaction has ended, so the scheduler is never called while
        // the database transaction is open.
        for (context in contexts as Iterable<TransportContext>) {
            rescheduler.scheduler.schedule(context, 1, false)
        }
        return null
    }

    /**
     * Usable right edge: width 1080 with right padding 16 gives 1064.
     */
    override fun getRemainingCount(): Int {
        val layoutManager = target as RecyclerLayoutManager
        return layoutManager.mWidth - layoutManager.getPaddingRight()
    }

    /**
     * Left edge of the child, including its decoration insets and margin.
     */
    override fun getDecoratedLeft(view: View): Int {
        // Example: left 100, inset 8 and margin 4 give 88.
        val insets: Rect = (view.layoutParams as RecyclerLayoutParams).decorInsets
        val layoutParams: ViewGroup.MarginLayoutParams = (view.layoutParams as RecyclerLayoutParams)
        return view.left - insets.left - layoutParams.leftMargin
    }

    /**
     * Right edge of the child, including its decoration insets and margin.
     */
    override fun getDecoratedRight(view: View): Int {
        // Example: right 300, inset 8 and margin 4 give 312.
        val insets: Rect = (view.layoutParams as RecyclerLayoutParams).decorInsets
        val layoutParams: ViewGroup.MarginLayoutParams = (view.layoutParams as RecyclerLayoutParams)
        return view.right + insets.right + layoutParams.rightMargin
    }

    override fun close() {
        (target as BackingImageReader).close()
    }

    /**
     * Terminal stream events go straight to the relay's downstream observer.
     */
    override fun onError(e: Throwable) {
        (target as ObserverRelay).downstream.onError(e)
    }

    override fun onComplete() {
        (target as ObserverRelay).downstream.onComplete()
    }

    override fun onSubscribe(disposable: DisposableHandle) {
        DisposableSlots.setOnce(target as ObserverRelay, disposable)
    }

    /**
     * Kind 4 matches an entry whose item equals the target descriptor; every other kind casts o to
     * Long and returns true only while the target Condition is not met.
     */
    override fun test(o: Any?): Boolean {
        when (mKind) {
            4 -> return ((o as DescriptorEntry).item as BluetoothGattDescriptor).equals(target as BluetoothGattDescriptor)
        }
        val l = (o as Long?)
        return !(target as Condition).isMet()
    }

    override fun getImageFormat(): Int = (target as BackingImageReader).getImageFormat()

    override fun getMaxImages(): Int = (target as BackingImageReader).getMaxImages()

    /**
     * The listener is wrapped with this adapter before registration, so the backing reader calls
     * the relay rather than the caller's listener.
     */
    override fun addListener(listener: ImageAvailableListener, executor: Executor) {
        val relay = ListenerRelay(0, this, listener)
        (target as BackingImageReader).addListener(relay, executor)
    }

    /**
     * Frames pass through wrapImageProxy, so an empty queue still yields null.
     */
    override fun acquireNextImage(): ImageFrame? = wrapImageProxy((target as BackingImageReader).acquireNextImage())

    override fun acquireLatestImage(): ImageFrame? = wrapImageProxy((target as BackingImageReader).acquireLatestImage())

    override fun cancelCapture() {
        (target as BackingImageReader).cancelCapture()
    }

    /**
     * The check fails on a second call because the first leaves completer non-null; the returned
     * string embeds this adapter's toString.
     */
    override fun setFutureResult(completer: ResultCompleter): Any {
        val listFuture = target as ListFuture
        Checks.checkState("The result can only set once!", listFuture.completer == null)
        listFuture.completer = completer
        return "ListFuture[" + this + "]"
    }

    /**
     * The mapper runs synchronously on the caller's thread and its value is wrapped in an already
     * completed future.
     */
    override fun apply(o: Any?): FutureResult = FutureUtils.immediate((target as Mapper).apply(o))

    /**
     * The source's value is fetched and discarded; the caller always receives a new
     * ConfigValue(2).
     */
    override fun get(): Any {
        (target as InstanceSource).get()
        return ConfigValue(2)
    }

    override fun onCleared() {}

    /**
     * For kind 7 the list is copied into a new ArrayList, so later changes to the incoming list do
     * not alter the completed value.
     */
    override fun onResult(o: Any?) {
        if (mKind == 7) {
            val list = o as List<*>
            val copy = ArrayList<Any?>(list)
            (target as ResultCompleter).set(copy)
            return
        }
        (target as ObserverRelay).downstream.onResult(o)
    }

    /**
     * A null error means granted (true); a denial is a normal false result, not an error; a
     * pending request and any other text become error replies.
     */
    fun onPermissionResult(error: String?) {
        val result = target as MethodResult
        if (error == null) {
            result.success(true)
            return
        }
        if (error.equals("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED")) {
            result.success(false)
            return
        }
        if (error.equals("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING")) {
            result.error(
                "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
                "Another request is ongoing and multiple requests cannot be handled at once.", null
            )
            return
        }
        result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
    }

    /**
     * Only a timeout fails the completer; every other failure completes it successfully with an
     * empty list.
     */
    override fun onFutureFailure(e: Throwable) {
        val isTimeout = e is TimeoutException
        val completer = target as ResultCompleter
        if (isTimeout) {
            completer.setException(e)
            return
        }
        completer.set(Collections.emptyList<Any>())
    }

    override fun getWidth(): Int = (target as BackingImageReader).getWidth()

    override fun getHeight(): Int = (target as BackingImageReader).getHeight()

    override fun getSurface(): Surface = (target as BackingImageReader).getSurface()

    /**
     * The second argument is always null, so the provider's default lookup applies.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun resolveAlgorithm(name: String): Any = (target as EngineProvider).getInstance(name, null)

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun setRenderSurface(surfaceProducer: k_2) {
        (target as RendererHost).renderer = surfaceProducer
    }

    override fun clearRenderSurface() {
        (target as RendererHost).renderer = null
    }

    /**
     * Codes 1 to 8, 10 and 11 map to names; 9 and any unknown code log an empty message.
     */
    override fun onInstallResult(resultCode: Int, data: Serializable?) {
        val resultCodeString = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        when (resultCode) {
            // For codes 6 to 8 data is cast to Throwable, so a non-null data of another type
            // throws here before the code is recorded.
            6, 7, 8 ->
                Log.e("ProfileInstaller", resultCodeString, data as Throwable?)
            else -> Log.d("ProfileInstaller", resultCodeString)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun readBaselineProfile(buffer: ByteBuffer, callback: BinaryReply?) {
        MessageDecoder.decode(buffer)
    }

    /**
     * Tries the candidates in priority order, first with and then without each one,
     * and returns the first feature group the camera supports.
     */
    fun resolveFeatureGroup(
        sessionConfig: FeatureSessionConfig,
        candidates: ArrayList<FeatureOption>,
        index: Int,
        selected: List<FeatureOption>
    ): FeatureResolution {
        // Base case: every candidate is decided, so the selected ones are added to the session's
        // own features as a set union.
        if (index >= candidates.size) {
            val features = (sessionConfig.features as Set<FeatureOption>) + selected
            CameraLog.debug(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = " + features + ", useCases = " + (sessionConfig.useCases as List<*>)
            )
            val featureGroup = FeatureSelection(features)
            val cameraInfo = target as CameraInfoSource
            // Each feature is checked alone first, so an unsupported one returns before the more
            // costly whole-group validation.
            for (feature in features) {
                if (!feature.isSupportedBy(cameraInfo, sessionConfig)) {
                    CameraLog.debug("CameraInfoInternal", feature.toString() + " is not supported.")
                    return Unsupported
                }
            }
            // Either exception from validation means the combination is rejected rather than
            // propagated.
            try {
                FeatureGroupValidator.validate(cameraInfo, sessionConfig, featureGroup)
            } catch (e: IllegalArgumentException) {
                CameraLog.warn("CameraInfoInternal", "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                return Unsupported
            } catch (e: CameraConfigException) {
                CameraLog.warn("CameraInfoInternal", "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                return Unsupported
            }
            return Supported(FeatureSelection(features))
        }
        // Include branch runs first, so earlier, higher-priority candidates are kept whenever
        // possible; for candidates [A, B] the order tried is {A, B}, {A}, {B}, then none, up to
        // 2^n checks.
        val next = index + 1
        val candidate = candidates[index]
        val withCandidate = selected + candidate
        val resolution = resolveFeatureGroup(sessionConfig, candidates, next, withCandidate)
        if (resolution is Supported) {
            return resolution
        }
        return resolveFeatureGroup(sessionConfig, candidates, next, selected)
    }

    companion object {
        @JvmStatic
        fun wrapImageProxy(image: ImageFrame?): SizedImageFrame? {
            // A null frame passes through, matching acquire calls that find no image.
            if (image == null) {
                return null
            }
            // The wrapper takes its size from the frame and keeps the frame's timestamp but
            // attaches an empty tag bundle.
            val tagBundle = TagValues.EMPTY
            return SizedImageFrame(
                image,
                Size(image.getWidth(), image.getHeight()),
                ImageInfoWrapper(ImageMetadata(null, tagBundle, image.getImageInfo().getTimestamp()))
            )
        }

        /**
         * Counts the groups of [groupSize] needed for [total] items, with a trailing partial group
         * counted only when one more item would overflow it.
         */
        @JvmStatic
        fun groupCount(total: Int, groupSize: Int): Int {
            // With a positive groupSize, filled never exceeds groupSize - 1 after the loop, so the
            // final addition is not taken: total 5, groupSize 2 gives 2, and total 4, groupSize 2
            // also gives 2.
            var filled = 0
            var groups = 0
            for (item in 0 until total) {
                filled++
                if (filled == groupSize) {
                    groups++
                    filled = 0
                } else if (filled > groupSize) {
                    // Reached only when groupSize is zero or less; then each item counts a group
                    // and one more is added at the end, so total 3, groupSize 0 gives 4.
                    groups++
                    filled = 1
                }
            }
            return if (filled + 1 > groupSize) groups + 1 else groups
        }
    }
}
