/*
 * Bridges Android Bluetooth LE to Flutter. It handles scanning, connecting, per-device GATT work,
 * and background upkeep while no Flutter listener is attached. Each device has a DeviceSession.
 * Public calls append operations to the session's queue, and pumpQueue starts them one at a time;
 * completeOperation and failCurrent finish the running operation and start the next. Each connect
 * attempt gets a fresh epoch, so callbacks from older handles are ignored, and cooldowns delay
 * connects after a transport loss. Saved targets and per-device values live in shared preferences,
 * and the foreground service notification is rebuilt whenever a state is posted. init must run
 * first, because most methods read appContext.
 */
package app.ble2

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.niodyouwoh.dalora.NativeBleService
import com.niodyouwoh.dalora.R
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import notify.NotificationChannels
import org.json.JSONArray
import org.json.JSONObject
import messaging.support.ProtoField
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * These aliases make the older names mean exactly NativeBleManager and the two operation classes,
 * so code using either name refers to the same object and types.
 */
typealias BleHelper = NativeBleManager
typealias DiscoverServicesOperation = ServiceDiscoveryOperation
typealias BackgroundNotifyOperation = BackgroundNotifySetupOperation

/**
 * A single instance per process; its maps and flags hold every session, so all callers share one
 * set of state.
 */
object NativeBleManager {

    /**
     * Sink deliveries, operation timeouts, reconnects, the scan timeout and the restore timer are
     * all posted here, so they run on the main thread in posting order.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Sessions keyed by device id, which connect passes to getRemoteDevice as the Bluetooth
     * address; connect and saveDeviceState create entries.
     */
    val devices = mutableMapOf<String, DeviceSession>()
    /**
     * Advertisement records keyed by address; entries persist across scans, so publishDevices and
     * listKnownDevices report every record collected so far, not just the latest scan.
     */
    val scanResults = mutableMapOf<String, DeviceRecord>()
    /**
     * Source of connect epochs; incrementAndGet gives each connect attempt a value no earlier
     * attempt had, so an older callback's epoch never matches the current one.
     */
    val epochCounter = AtomicLong()
    /**
     * Values waiting for a state listener; attachStateSink hands them over first-in first-out when
     * a non-null sink attaches.
     */
    @JvmField val pendingQueue = ArrayDeque<Any>()
    /**
     * Registered once in init for adapter on/off broadcasts.
     */
    val stateReceiver = AdapterStateReceiver()

    /**
     * Set by init; reading it earlier throws, because a lateinit property cannot be read before
     * assignment.
     */
    lateinit var appContext: Context
    var service: NativeBleService? = null
    var initialized = false
    var receiverRegistered = false
    /**
     * findMeshCharacteristic looks up this service during background sync. The fromRadio
     * characteristic below is the one read in the background, and fromNum is the one whose
     * notifications are enabled.
     */
    private const val serviceUuid = "6ba1b218-15a8-461f-9fa8-5dcae273eafd"
    private const val fromRadioUuid = "2c55e69e-4993-11ed-b878-0242ac120002"
    private const val fromNumUuid = "ed9da18c-a800-4f66-a670-aa7547e34453"
    /**
     * Descriptor looked up on a characteristic before a notify, indicate or disable value is
     * written to it.
     */
    private const val clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb"
    /**
     * Preferences file holding the persisted targets and the per-device node number and config
     * flag.
     */
    private const val prefsName = "DaloraNativeBle"

    @JvmField var scanResultSink: EventSink? = null
    var adapterStateSink: EventSink? = null
    @JvmField var eventSink: EventSink? = null
    @JvmField var stateSink: EventSink? = null
    var scanCallback: NativeScanCallback? = null
    var scanTimeout: Runnable? = null
    /**
     * Becomes true only when the no-listener grace period in scheduleRestore runs out;
     * isOperational requires it, and attaching a listener through attachEventSink or
     * attachStateSink sets it back to false.
     */
    var restoring = false
    /**
     * Kept so a later scheduleRestore can cancel a grace timer that has not fired yet.
     */
    var restoreTimeout: Runnable? = null
    var flutterBinding: Any? = null

    /**
     * Can be called repeatedly. Every call refreshes appContext, but channel creation and receiver
     * registration happen only on the first call; later calls just republish the adapter state.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        if (initialized) {
            publishAdapterState()
            return
        }

        initialized = true

        // Notification channels exist only from Android O, so older versions skip channel
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val serviceChannel = NotificationChannels.createServiceChannel()
            NotificationChannels.configureServiceChannel(serviceChannel)
            manager.createNotificationChannel(serviceChannel)

            val secondaryChannel = NotificationChannels.createSecondaryChannel()
            NotificationChannels.configureSecondaryChannel(secondaryChannel)
            manager.createNotificationChannel(secondaryChannel)
        }

        // The flag stops the same receiver from being registered twice.
        if (!receiverRegistered) {
            appContext.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            receiverRegistered = true
        }

        // Gives any adapter-state listener an initial value without waiting for a broadcast.
        publishAdapterState()
    }

    /**
     * Reads and parses preferences on every call; buildNotification and updateForegroundState both
     * call it.
     */
    fun hasPersistentTargets(): Boolean = loadPersistentTargets().isNotEmpty()

    /**
     * Entries that are not objects or have a blank id are skipped, and a missing name becomes "".
     * A valid but empty array returns an empty list without falling back, because getOrNull yields
     * a non-null list. For example, [{"id":"A"},{"name":"x"}] gives one target A with name "".
     */
    fun loadPersistentTargets(): List<PersistedTarget> {
        val prefs = prefs()
        val raw = prefs.getString("persistent_targets_v2", null)
        if (!raw.isNullOrBlank()) {
            // A broken v2 list falls back to the legacy single-device keys.
            runCatching {
                val array = JSONArray(raw)
                buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val id = item.optString("id")
                        if (id.isBlank()) continue
                        add(PersistedTarget(id, item.optString("name")))
                    }
                }
            }.getOrNull()?.let { return it }
        }

        // The legacy keys count only when the restore flag is true and the id is non-blank.
        val legacyId = prefs.getString("persistent_device_id", null)
        if (!prefs.getBoolean("persistent_should_restore", false) || legacyId.isNullOrBlank()) {
            return emptyList()
        }

        return listOf(PersistedTarget(legacyId, prefs.getString("persistent_device_name", "").orEmpty()))
    }

    /**
     * Removes any entry with the same id, then appends, so ids stay unique and the newest target
     * is last. For example, [A, B] persisting A becomes [B, A]. When shouldRestore is false, the
     * id is only removed.
     */
    fun persistTarget(deviceId: String, deviceName: String, shouldRestore: Boolean) {
        if (!shouldRestore) {
            removePersistentTarget(deviceId)
            return
        }

        val targets = loadPersistentTargets()
            .filterNot { it.id == deviceId }
            .toMutableList()
        targets.add(PersistedTarget(deviceId, deviceName))
        savePersistentTargets(ArrayList(targets))
    }

    fun removePersistentTarget(deviceId: String) {
        val targets = loadPersistentTargets().filterNot { it.id == deviceId }
        savePersistentTargets(ArrayList(targets))
    }

    /**
     * Writes the JSON list and mirrors one entry into the legacy single-device keys, so both read
     * paths in loadPersistentTargets agree.
     */
    fun savePersistentTargets(targets: ArrayList<PersistedTarget>) {
        val prefs = prefs().edit()
        // Clearing the keys and setting the restore flag to false makes the legacy fallback return
        // empty as well.
        if (targets.isEmpty()) {
            prefs.remove("persistent_targets_v2")
                .remove("persistent_device_id")
                .remove("persistent_device_name")
                .putBoolean("persistent_should_restore", false)
                .apply()
            return
        }

        val array = JSONArray()
        targets.forEach { target ->
            array.put(JSONObject().put("id", target.id).put("name", target.name))
        }

        // The last entry, the most recently persisted, becomes the primary stored in the legacy
        // keys.
        val primary = targets.last()
        prefs.putString("persistent_targets_v2", array.toString())
            .putString("persistent_device_id", primary.id)
            .putString("persistent_device_name", primary.name)
            .putBoolean("persistent_should_restore", true)
            .apply()
    }

    /**
     * Re-evaluates restore mode first, then reposts every session's state so a newly attached
     * listener sees current states.
     */
    fun attachEventSink(sink: EventSink?) {
        eventSink = sink
        scheduleRestore()
        devices.values.forEach { postState(it) }
    }

    /**
     * Characteristic values buffered while nobody listened are flushed to the new listener.
     */
    fun attachStateSink(sink: EventSink?) {
        stateSink = sink
        scheduleRestore()
        // When the sink is null the loop does not run, and the values stay queued for the next
        // listener.
        while (sink != null && pendingQueue.isNotEmpty()) sink.success(pendingQueue.removeFirst())
    }

    /**
     * Creates a session if none exists, named from its scan record or "". The values are stored
     * under per-device keys that connect reads back on the next connect.
     */
    fun saveDeviceState(deviceId: String, nodeNum: Long, configDownloaded: Boolean) {
        val session = devices.getOrPut(deviceId) {
            DeviceSession(deviceId, scanResults[deviceId]?.deviceName.orEmpty())
        }
        session.myNodeNum = nodeNum
        session.configDownloaded = configDownloaded
        prefs().edit()
            .putLong("meshtastic_context_my_node_num_$deviceId", nodeNum)
            .putBoolean("meshtastic_context_config_downloaded_$deviceId", configDownloaded)
            .apply()
    }

    /**
     * Resets the in-memory session, including its queued packets and background read flag, then
     * deletes the stored keys. The keys are deleted even when no session exists.
     */
    fun clearDeviceState(deviceId: String) {
        devices[deviceId]?.let {
            it.myNodeNum = 0L
            it.configDownloaded = false
            it.pendingFromRadioPackets.clear()
            it.backgroundReadQueued = false
        }
        removeDeviceState(deviceId)
    }

    /**
     * Touches only preferences; an in-memory session keeps its node number and flag.
     */
    fun removeDeviceState(deviceId: String) {
        prefs().edit()
            .remove("meshtastic_context_my_node_num_$deviceId")
            .remove("meshtastic_context_config_downloaded_$deviceId")
            .apply()
    }

    /**
     * Removes every queued packet in arrival order and converts each value to unsigned ints; an
     * unknown device gives an empty list.
     */
    fun drainNotifications(deviceId: String): List<Map<String, Any?>> {
        val session = devices[deviceId] ?: return emptyList()
        return buildList {
            while (session.pendingFromRadioPackets.isNotEmpty()) {
                val packet = session.pendingFromRadioPackets.removeFirst()
                add(
                    mapOf(
                        "value" to packet.value.toIntList(),
                        "backgroundNotified" to packet.backgroundNotified,
                    )
                )
            }
        }
    }

    /**
     * Cancels any pending grace timer first, so at most one can fire. With no listener, restoring
     * turns on after 2000 ms and each session gets startBackgroundSync. With a listener, restoring
     * turns off at once and the background flags are cleared, so the next grace period starts
     * notify setup again from scratch.
     */
    fun scheduleRestore() {
        restoreTimeout?.let(mainHandler::removeCallbacks)
        restoreTimeout = null
        if (eventSink == null && stateSink == null) {
            restoring = false
            // Without any listener attached, background handling takes over after a short grace period.
            val timeout = Runnable {
                restoring = true
                devices.values.forEach { startBackgroundSync(it) }
            }
            restoreTimeout = timeout
            mainHandler.postDelayed(timeout, 2_000L)
            return
        }
        restoring = false
        devices.values.forEach {
            it.backgroundReadQueued = false
            it.backgroundReadInFlight = false
            it.backgroundNotifyEnabled = false
        }
    }

    /**
     * All four conditions must hold; for example, a connected session with shouldRestore false
     * never gets background work.
     */
    fun isOperational(session: DeviceSession): Boolean {
        return restoring && session.shouldRestore && session.state == "connected" && session.gatt != null
    }

    /**
     * Takes one step per call, in this order: discovery while no services are known, then notify
     * setup on fromNum, then a fromRadio read when one is flagged and none is in flight.
     * completeOperation, failCurrent and pumpQueue call this again, so the chain advances as each
     * operation finishes.
     */
    fun startBackgroundSync(session: DeviceSession) {
        if (!isOperational(session) || session.currentOperation != null) return
        if (session.discoveredServices.isEmpty()) {
            // Background discovery has no-op callbacks, so its outcome is not reported to Flutter.
            session.operationQueue.add(DiscoverServicesOperation({}, {}))
            pumpQueue(session)
            return
        }
        if (!session.backgroundNotifyEnabled) {
            // Notify setup also waits for an empty queue, so it runs after any operations Flutter
            // has queued. If the characteristic is absent, nothing is queued.
            if (isOperational(session) && !session.backgroundNotifyEnabled &&
                session.currentOperation == null && session.operationQueue.isEmpty()
            ) {
                val characteristic = findMeshCharacteristic(session, fromNumUuid)
                if (characteristic != null) {
                    val args = CharacteristicArgs(session.deviceId, serviceUuid, characteristic.uuid.toString())
                    session.operationQueue.add(BackgroundNotifyOperation(args))
                    pumpQueue(session)
                    return
                }
            }
        } else if (session.backgroundReadQueued && !session.backgroundReadInFlight) {
            // A missing fromRadio characteristic leaves backgroundReadQueued set, so a later call
            // tries again.
            val characteristic = findMeshCharacteristic(session, fromRadioUuid)
            if (characteristic != null) {
                val args = CharacteristicArgs(session.deviceId, serviceUuid, characteristic.uuid.toString())
                session.operationQueue.add(BackgroundReadOperation(args))
                pumpQueue(session)
            }
        }
    }

    /**
     * Same as startBackgroundSync; it adds no separate setup step.
     */
    fun enqueueSetup(session: DeviceSession) = startBackgroundSync(session)

    /**
     * Stops any running scan first, so only one callback is active. Strings that are not valid
     * UUIDs are dropped by runCatching. Filters are used only on SDK levels above S; otherwise the
     * list is empty and the scan is unfiltered.
     */
    fun startScan(serviceIds: List<String>, timeoutMs: Long?) {
        stopScan()

        val filters = serviceIds.mapNotNull { value ->
            runCatching {
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(UUID.fromString(value)))
                    .build()
            }.getOrNull()
        }.takeIf { Build.VERSION.SDK_INT > Build.VERSION_CODES.S } ?: emptyList()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val callback = NativeScanCallback()
        // If the manager, adapter or scanner is missing, the call chain below does nothing, yet
        // the callback stays stored and the timeout is still scheduled.
        scanCallback = callback
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?.bluetoothLeScanner
            ?.startScan(filters, settings, callback)

        // A null or non-positive timeout leaves the scan running until stopScan.
        if (timeoutMs != null && timeoutMs > 0) {
            val timeout = Runnable {
                stopScan()
            }
            scanTimeout = timeout
            mainHandler.postDelayed(timeout, timeoutMs)
        }
    }

    /**
     * The timeout is cleared even when no scan is running; without a stored callback, the method
     * stops there.
     */
    fun stopScan() {
        scanTimeout?.let(mainHandler::removeCallbacks)
        scanTimeout = null
        val callback = scanCallback ?: return
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?.bluetoothLeScanner
            ?.stopScan(callback)
        scanCallback = null
    }

    /**
     * The name falls back to the previous record's name, then to "". The same record is reused, so
     * every field reflects the latest advertisement, and each result republishes the whole list.
     */
    fun onScanResult(result: ScanResult) {
        val device = result.device
        val name = device.name ?: scanResults[device.address]?.deviceName ?: ""
        val record = scanResults.getOrPut(device.address) { DeviceRecord(device.address, name) }
        record.deviceName = name
        record.rssi = result.rssi
        // isConnectable is read only from Android O; below that, the value is "unknown".
        record.connectable = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && result.isConnectable -> "available"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> "unavailable"
            else -> "unknown"
        }
        val scanRecord = result.scanRecord
        // A missing scan record leaves empty service lists and maps rather than null.
        record.serviceUuids = scanRecord?.serviceUuids?.map { it.uuid.toString() } ?: emptyList()
        record.serviceData = scanRecord?.serviceData?.entries
            ?.associate { entry -> entry.key.uuid.toString() to entry.value }
            ?: emptyMap()
        // Manufacturer data is reported as the little-endian company id followed by its payload.
        record.manufacturerData = scanRecord?.manufacturerSpecificData
            ?.takeIf { it.size() != 0 }
            ?.let { data ->
                val companyId = data.keyAt(0)
                // Only the first company entry is kept. For example, id 0x1234 with payload [0x01]
                // gives [0x34, 0x12, 0x01], and a missing payload gives just the two id bytes.
                val payload = data.get(companyId) ?: ByteArray(0)
                byteArrayOf((companyId and 0xff).toByte(), ((companyId shr 8) and 0xff).toByte()) + payload
            }
            ?: ByteArray(0)
        publishDevices()
    }

    /**
     * "unsupported" means no manager or adapter was found; otherwise the result follows isEnabled.
     */
    fun adapterState(): String {
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return "unsupported"
        return if (adapter.isEnabled) "ready" else "poweredOff"
    }

    /**
     * Based on each session's tracked state, not on a query to the adapter.
     */
    fun getConnectedAddresses(): List<String> {
        return devices.values.filter { it.state == "connected" }.map { it.deviceId }
    }

    /**
     * Adds records only for GATT-connected addresses not yet known, marking them "available";
     * existing records are left unchanged. Any exception from the system query yields an empty
     * list, and every record is returned.
     */
    fun listKnownDevices(): List<Map<String, Any?>> {
        val connected = runCatching {
            val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.getConnectedDevices(BluetoothProfile.GATT) ?: emptyList()
        }.getOrDefault(emptyList())

        connected.filterIsInstance<BluetoothDevice>().forEach { device ->
            scanResults.getOrPut(device.address) {
                DeviceRecord(device.address, device.name.orEmpty(), connectable = "available")
            }
        }

        return scanResults.values.map(::deviceToMap)
    }

    fun connect(deviceId: String, deviceName: String, shouldRestore: Boolean) {
        // The keep-alive service is started before anything else, so it still starts when no
        // adapter exists and the method returns on the next lines.
        val keepAlive = Intent(appContext, NativeBleService::class.java)
        keepAlive.action = "com.example.dalora.native_ble.KEEP_ALIVE"
        ContextCompat.startForegroundService(appContext, keepAlive)
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return
        val remote = adapter.getRemoteDevice(deviceId)
        val session = devices.getOrPut(deviceId) { DeviceSession(deviceId, deviceName) }
        // A blank name keeps the session's previous name.
        session.deviceName = deviceName.ifBlank { session.deviceName }
        prefs().let { prefs ->
            val nodeNumKey = "meshtastic_context_my_node_num_$deviceId"
            // The node number is read as a Long. If it was stored as an Int, the
            // ClassCastException path reads it as an Int and widens it; any other stored type
            // keeps the current value.
            session.myNodeNum = try {
                prefs.getLong(nodeNumKey, session.myNodeNum)
            } catch (_: ClassCastException) {
                try {
                    prefs.getInt(nodeNumKey, session.myNodeNum.toInt()).toLong()
                } catch (_: ClassCastException) {
                    session.myNodeNum
                }
            }
            session.configDownloaded = prefs.getBoolean(
                "meshtastic_context_config_downloaded_$deviceId",
                session.configDownloaded,
            )
        }
        // The target is persisted before the state checks, so even an ignored or busy connect
        // updates the saved target and its order.
        session.shouldRestore = shouldRestore
        scanResults.getOrPut(deviceId) { DeviceRecord(deviceId, session.deviceName) }.deviceName = session.deviceName
        persistTarget(deviceId, session.deviceName, shouldRestore)
        // A connected session is only reported again; a connecting or disconnecting one gets the
        // busy failure code and no new attempt.
        when (session.state) {
            "connected" -> {
                Log.i("NativeBLE", "Ignoring duplicate connect for already connected device=$deviceId")
                postState(session)
                return
            }
            "connecting", "disconnecting" -> {
                val message = "Native session busy: ${session.state}"
                Log.i("NativeBLE", "$message device=$deviceId epoch=${session.connectEpoch}")
                postState(session, "nativeConnectBusy", message)
                return
            }
        }

        // During a cooldown, the session is marked connecting and a ReconnectRunnable is scheduled
        // for the remaining time. For example, with connections blocked until 12000 and the time
        // now 11400, it retries in 600 ms. Because the state is connecting, further connect calls
        // in that window get the busy reply.
        val cooldownMs = cooldownRemaining(session)
        if (cooldownMs > 0) {
            session.state = "connecting"
            devices[deviceId] = session
            val message = "Native connect cooldown ${cooldownMs}ms"
            Log.i("NativeBLE", "$message device=$deviceId")
            session.reconnectRunnable?.let(mainHandler::removeCallbacks)
            val runnable = ReconnectRunnable(session, shouldRestore = shouldRestore)
            mainHandler.postDelayed(runnable, cooldownMs)
            session.reconnectRunnable = runnable
            startForeground()
            postState(session, "nativeConnectCooldown", message)
            return
        }
        // Resets every per-connection field and closes the old handle, so no operation, timer or
        // service list carries over into the new attempt.
        session.manualDisconnect = false
        session.reconnectAttempt = 0
        session.backgroundReadInFlight = false
        session.backgroundReadQueued = false
        session.backgroundNotifyEnabled = false
        session.reconnectRunnable?.let(mainHandler::removeCallbacks)
        session.reconnectRunnable = null
        cancelDiscoveryDeferral(session)
        cancelTimeout(session)
        runCatching { session.gatt?.close() }
        session.gatt = null
        session.discoveredServices = emptyList()
        session.operationQueue.clear()
        session.currentOperation = null
        session.discoveryInFlight = false
        session.discoveryReadyAtMs = 0L
        session.discoveryEpoch = 0L
        session.transportLostDiscoveryEpoch = -1L
        session.connectBlockedUntilMs = 0L
        // The epoch is bumped before connectGatt so that callbacks still arriving for the previous
        // handle are rejected by acceptGattCallback.
        session.connectEpoch = epochCounter.incrementAndGet()
        session.state = "connecting"
        devices[deviceId] = session
        postState(session)
        Log.i("NativeBLE", "connectGatt start device=$deviceId epoch=${session.connectEpoch}")
        // The callback keeps the epoch it was created with; acceptGattCallback compares it against
        // the session's epoch.
        val callback = NativeGattCallback(session, session.connectEpoch)
        session.callback = callback
        // Direct connection (autoConnect false) over the LE transport.
        val gatt = remote.connectGatt(
            appContext,
            false,
            callback,
            BluetoothDevice.TRANSPORT_LE,
        )
        // A null handle adds an 800 ms cooldown and reports "failedToConnect", because the message
        // matches none of classifyFailure's patterns.
        if (gatt == null) {
            extendCooldown(session, 800L)
            session.state = "disconnected"
            postState(session, classifyFailure("connectGatt returned null"), "connectGatt returned null")
            return
        }
        session.gatt = gatt
    }

    fun disconnect(deviceId: String, shouldRestore: Boolean) {
        // An unknown device id is ignored without any reply.
        val session = devices[deviceId] ?: return
        // Without shouldRestore the persisted target and the device's stored state are dropped.
        session.manualDisconnect = !shouldRestore
        session.shouldRestore = shouldRestore
        session.backgroundReadInFlight = false
        session.backgroundReadQueued = false
        session.backgroundNotifyEnabled = false
        session.pendingFromRadioPackets.clear()
        session.reconnectRunnable?.let(mainHandler::removeCallbacks)
        session.reconnectRunnable = null
        cancelDiscoveryDeferral(session)
        // With shouldRestore, the target is persisted again, which moves it to the end of the list
        // and makes it the primary.
        if (session.shouldRestore) {
            persistTarget(deviceId, session.deviceName, true)
        } else {
            removePersistentTarget(deviceId)
            removeDeviceState(deviceId)
        }
        // This method sets only the disconnecting state and asks the handle to disconnect; the
        // session stays in devices.
        session.state = "disconnecting"
        postState(session)
        runCatching { session.gatt?.disconnect() }
    }

    /**
     * Returns cached services at once. Otherwise it rejects when the transport was lost for this
     * epoch, or when discovery is already running for this epoch.
     */
    fun discoverServices(deviceId: String, result: MethodResult) {
        val session = devices[deviceId]
        val gatt = session?.gatt
        if (session == null || gatt == null || session.state != "connected") {
            result.error("not_connected", "Device is not connected", null)
            return
        }
        if (session.discoveredServices.isNotEmpty()) {
            result.success(session.discoveredServices.mapIndexed { index, service -> serviceToMap(service, index) })
            return
        }
        val epoch = session.connectEpoch
        if (session.transportLostDiscoveryEpoch == epoch) {
            result.error("discover_transport_lost", "Native transport lost for current discovery session", null)
            return
        }
        if (session.discoveryInFlight && session.discoveryEpoch == epoch) {
            result.error("discover_in_progress", "Service discovery already in progress for epoch $epoch", null)
            return
        }
        // The wait is the time left until discoveryReadyAtMs, never negative. For example, ready
        // at 10500 with the time now 10000 defers by 500 ms; a ready time in the past runs
        // immediately.
        val delayMs = max(0L, session.discoveryReadyAtMs - SystemClock.elapsedRealtime())
        // The discovery is marked in flight before any deferral, so a second call during the wait
        // gets discover_in_progress.
        session.discoveryInFlight = true
        session.discoveryEpoch = epoch
        cancelDiscoveryDeferral(session)
        val runnable = DiscoverServicesRunnable(session, epoch, gatt, result, deviceId, delayMs)
        if (delayMs > 0L) {
            session.pendingDiscoveryRunnable = runnable
            Log.i("NativeBLE", "Deferring discovery device=$deviceId epoch=$epoch by ${delayMs}ms")
            mainHandler.postDelayed(runnable, delayMs)
        } else {
            runnable.run()
        }
    }

    /**
     * The connection is checked only at enqueue time. The reply comes later, when the operation
     * completes, fails or times out.
     */
    fun readCharacteristic(args: CharacteristicArgs, result: MethodResult) {
        val session = devices[args.deviceId]
        if (session == null || session.gatt == null || session.state != "connected") {
            result.error("not_connected", "Device is not connected", null)
            return
        }
        session.operationQueue.add(
            CharacteristicReadOperation(
                args,
                result::success,
                { message -> result.error("read_failed", message as String?, null) },
            )
        )
        pumpQueue(session)
    }

    /**
     * The write type is stored with the operation and applied to the characteristic when pumpQueue
     * starts the write.
     */
    fun writeCharacteristic(args: CharacteristicArgs, value: ByteArray, writeType: Int, result: MethodResult) {
        val session = devices[args.deviceId]
        if (session == null || session.gatt == null || session.state != "connected") {
            result.error("not_connected", "Device is not connected", null)
            return
        }
        session.operationQueue.add(
            CharacteristicWriteOperation(
                args,
                value,
                writeType,
                SuccessReplyTask(result, 0),
                { message -> result.error("write_failed", message as String?, null) },
            )
        )
        pumpQueue(session)
    }

    /**
     * enabled false writes the disable value; true enables notification or indication, depending
     * on the characteristic's properties.
     */
    fun setNotify(args: CharacteristicArgs, enabled: Boolean, result: MethodResult) {
        val session = devices[args.deviceId]
        if (session == null || session.gatt == null || session.state != "connected") {
            result.error("not_connected", "Device is not connected", null)
            return
        }
        session.operationQueue.add(
            NotificationSetupOperation(
                args,
                enabled,
                SuccessReplyTask(result, 1),
                { message -> result.error("notify_failed", message as String?, null) },
            )
        )
        pumpQueue(session)
    }

    fun requestMtu(deviceId: String, mtu: Int, result: MethodResult) {
        val session = devices[deviceId]
        if (session == null || session.gatt == null || session.state != "connected") {
            result.error("not_connected", "Device is not connected", null)
            return
        }
        session.operationQueue.add(
            MtuRequestOperation(
                mtu,
                result::success,
                { message -> result.error("mtu_failed", message as String?, null) },
            )
        )
        pumpQueue(session)
    }

    /**
     * Sends the error reply itself, so a caller only needs to return on false. From Android S it
     * checks BLUETOOTH_CONNECT; earlier versions check BLUETOOTH.
     */
    fun checkConnectPermission(result: MethodResult): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") ==
                PackageManager.PERMISSION_GRANTED
            ) {
                return true
            }
        } else if (ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH") ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        result.error("permission_denied", "Bluetooth connect permission missing", null)
        return false
    }

    /**
     * From Android S it checks BLUETOOTH_SCAN; earlier versions accept either fine or coarse
     * location.
     */
    fun checkScanPermission(result: MethodResult): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_SCAN") ==
                PackageManager.PERMISSION_GRANTED
            ) {
                return true
            }
        } else {
            if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") ==
                PackageManager.PERMISSION_GRANTED
            ) {
                return true
            }
            if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") ==
                PackageManager.PERMISSION_GRANTED
            ) {
                return true
            }
        }
        result.error("permission_denied", "Bluetooth scan permission missing", null)
        return false
    }

    /**
     * Returns null when any id is missing or blank; the ids are not checked to be valid UUIDs
     * here.
     */
    fun parseTarget(call: MethodCall): CharacteristicArgs? {
        val deviceId = call.argument<String>("deviceId")
        val serviceId = call.argument<String>("serviceId")
        val characteristicId = call.argument<String>("characteristicId")
        if (deviceId.isNullOrBlank() || serviceId.isNullOrBlank() || characteristicId.isNullOrBlank()) {
            return null
        }
        return CharacteristicArgs(deviceId, serviceId, characteristicId)
    }

    fun pumpQueue(session: DeviceSession) {
        // Only one GATT operation runs per session; the others wait until the current one is
        // cleared.
        if (session.currentOperation != null) return
        // Without a handle, the queue is left intact for later.
        val gatt = session.gatt ?: return
        if (session.operationQueue.isEmpty()) return
        val operation = session.operationQueue.removeFirst()
        // The operation is recorded as current before the GATT call, so completeOperation,
        // failCurrent and the timeout can find it.
        session.currentOperation = operation
        // Each branch yields whether the platform accepted the request; a missing characteristic
        // or descriptor counts as not started.
        val started = when (operation) {
            is DiscoverServicesOperation -> gatt.discoverServices()
            is CharacteristicReadOperation -> {
                val characteristic = findCharacteristic(session, operation.args)
                if (characteristic != null) {
                    gatt.readCharacteristic(characteristic)
                } else {
                    false
                }
            }
            is CharacteristicWriteOperation -> {
                val characteristic = findCharacteristic(session, operation.args)
                if (characteristic != null) {
                    // The write type and value are set on the characteristic object itself, just
                    // before the write request.
                    characteristic.writeType = operation.writeType
                    characteristic.value = operation.value
                    gatt.writeCharacteristic(characteristic)
                } else {
                    false
                }
            }
            is NotificationSetupOperation -> {
                val characteristic = findCharacteristic(session, operation.args)
                if (characteristic == null) {
                    false
                } else {
                    val descriptor = characteristic.getDescriptor(UUID.fromString(clientConfigUuid))
                    if (descriptor == null) {
                        false
                    } else if (gatt.setCharacteristicNotification(characteristic, operation.enable)) {
                        // For example, properties with both the notify and the indicate bits get
                        // ENABLE_INDICATION_VALUE, because indication is checked first.
                        descriptor.value = when {
                            !operation.enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ->
                                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        }
                        gatt.writeDescriptor(descriptor)
                    } else {
                        false
                    }
                }
            }
            is MtuRequestOperation -> gatt.requestMtu(operation.mtu)
            is BackgroundNotifyOperation -> {
                val characteristic = findCharacteristic(session, operation.args)
                if (characteristic != null) {
                    val descriptor = characteristic.getDescriptor(UUID.fromString(clientConfigUuid))
                    // The background path only ever enables, and it uses indication when the
                    // characteristic supports it.
                    if (descriptor != null && gatt.setCharacteristicNotification(characteristic, true)) {
                        descriptor.value =
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            } else {
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            }
                        gatt.writeDescriptor(descriptor)
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            is BackgroundReadOperation -> {
                val characteristic = findCharacteristic(session, operation.args)
                if (characteristic != null) {
                    // Set before the read, so startBackgroundSync does not queue a second read
                    // meanwhile.
                    session.backgroundReadInFlight = true
                    gatt.readCharacteristic(characteristic)
                } else {
                    false
                }
            }
        }
        // On a start failure, the timer is cancelled and the slot cleared before any callback, so
        // the callback may enqueue work.
        if (!started) {
            cancelTimeout(session)
            session.currentOperation = null
            if (operation is DiscoverServicesOperation) {
                session.discoveryInFlight = false
            }
            when (operation) {
                is DiscoverServicesOperation -> operation.onError("Failed to start service discovery")
                is CharacteristicReadOperation -> operation.onError("Failed to start characteristic read")
                is CharacteristicWriteOperation -> operation.onError("Failed to start characteristic write")
                is NotificationSetupOperation -> operation.onError("Failed to start notification setup")
                is MtuRequestOperation -> operation.onError("Failed to start MTU request")
                is BackgroundNotifyOperation -> {
                    // Background notify setup is retried 250 ms later through startBackgroundSync
                    // instead of reporting an error.
                    session.backgroundNotifyEnabled = false
                    mainHandler.postDelayed({ startBackgroundSync(session) }, 250L)
                }
                is BackgroundReadOperation -> {
                    // The read is flagged again and retried 150 ms later.
                    session.backgroundReadInFlight = false
                    session.backgroundReadQueued = true
                    mainHandler.postDelayed({ startBackgroundSync(session) }, 150L)
                }
            }
            // Moves on to the next queued operation; each failure removes one operation, so the
            // recursion ends.
            pumpQueue(session)
            return
        }
        // Every started operation except a write without response gets a timeout, because only
        // those expect a callback.
        if (operation !is CharacteristicWriteOperation ||
            operation.writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        ) {
            cancelTimeout(session)
            // Discovery gets 10 s, notification setups 4 s, and reads, writes and MTU requests 5
            // s.
            val timeoutMs = when (operation) {
                is DiscoverServicesOperation -> 10_000L
                is CharacteristicReadOperation, is CharacteristicWriteOperation -> 5_000L
                is NotificationSetupOperation -> 4_000L
                is MtuRequestOperation -> 5_000L
                is BackgroundNotifyOperation -> 4_000L
                is BackgroundReadOperation -> 5_000L
            }
            // The timeout runnable is stored so the next cancelTimeout can remove it.
            val timeout = TimeoutReporter(session, operation, timeoutMs)
            session.timeoutRunnable = timeout
            mainHandler.postDelayed(timeout, timeoutMs)
            return
        }
        // Writes without response get no callback, so they complete right away.
        val current = session.currentOperation ?: return
        cancelTimeout(session)
        session.currentOperation = null
        if (current is DiscoverServicesOperation) {
            session.discoveryInFlight = false
        }
        if (current is CharacteristicWriteOperation) {
            current.onSuccess.call()
        }
        pumpQueue(session)
        // Background sync is retried here because the queue may now be empty.
        startBackgroundSync(session)
    }

    /**
     * Does nothing when no operation is running, for example after a timeout has already cleared
     * it. The slot is cleared before onComplete, so pumpQueue can then start the next operation.
     */
    fun completeOperation(session: DeviceSession, onComplete: (PendingOperation) -> Unit) {
        val operation = session.currentOperation ?: return
        cancelTimeout(session)
        session.currentOperation = null
        if (operation is DiscoverServicesOperation) {
            session.discoveryInFlight = false
        }
        onComplete(operation)
        pumpQueue(session)
        startBackgroundSync(session)
    }

    /**
     * Flutter-facing operations get the message. Background operations are flagged for retry with
     * no delay; startBackgroundSync returns at once if pumpQueue has just started another
     * operation.
     */
    fun failCurrent(session: DeviceSession, message: String) {
        val operation = session.currentOperation ?: return
        cancelTimeout(session)
        session.currentOperation = null
        if (operation is DiscoverServicesOperation) {
            session.discoveryInFlight = false
        }
        when (operation) {
            is DiscoverServicesOperation -> operation.onError(message)
            is CharacteristicReadOperation -> operation.onError(message)
            is CharacteristicWriteOperation -> operation.onError(message)
            is NotificationSetupOperation -> operation.onError(message)
            is MtuRequestOperation -> operation.onError(message)
            is BackgroundNotifyOperation -> session.backgroundNotifyEnabled = false
            is BackgroundReadOperation -> {
                session.backgroundReadInFlight = false
                session.backgroundReadQueued = true
            }
        }
        pumpQueue(session)
        startBackgroundSync(session)
    }

    fun cancelTimeout(session: DeviceSession) {
        session.timeoutRunnable?.let(mainHandler::removeCallbacks)
        session.timeoutRunnable = null
    }

    fun cancelDiscoveryDeferral(session: DeviceSession) {
        session.pendingDiscoveryRunnable?.let(mainHandler::removeCallbacks)
        session.pendingDiscoveryRunnable = null
    }

    /**
     * Live handle services come first, then the cached list. The match ignores case, so upper-case
     * ids from Flutter still match. With duplicate UUIDs the first match wins, and with no handle
     * and an empty cache the result is null.
     */
    fun findCharacteristic(session: DeviceSession, args: CharacteristicArgs): BluetoothGattCharacteristic? {
        val services = session.gatt?.services ?: session.discoveredServices
        val service = services.firstOrNull { it.uuid.toString().equals(args.serviceId, ignoreCase = true) }
            ?: return null
        return service.characteristics.firstOrNull {
            it.uuid.toString().equals(args.characteristicId, ignoreCase = true)
        }
    }

    /**
     * Same lookup, but always inside the fixed mesh service.
     */
    fun findMeshCharacteristic(session: DeviceSession, characteristicId: String): BluetoothGattCharacteristic? {
        val services = session.gatt?.services ?: session.discoveredServices
        val service = services.firstOrNull { it.uuid.toString().equals(serviceUuid, ignoreCase = true) }
            ?: return null
        return service.characteristics.firstOrNull {
            it.uuid.toString().equals(characteristicId, ignoreCase = true)
        }
    }

    /**
     * A callback counts only if its epoch is the active one and it comes from the stored handle.
     * It is also accepted when no handle is stored yet; in that case its handle is adopted, for
     * example before connect has stored connectGatt's return. With epoch 5 active, a callback
     * tagged 4 is logged and rejected.
     */
    fun acceptGattCallback(session: DeviceSession, callbackEpoch: Long, gatt: BluetoothGatt): Boolean {
        val activeEpoch = session.connectEpoch
        val current = activeEpoch == callbackEpoch && (session.gatt == null || session.gatt === gatt)
        if (current && session.gatt == null) {
            session.gatt = gatt
        }
        if (!current) {
            Log.i(
                "NativeBLE",
                "Ignoring stale GATT callback device=${session.deviceId} callbackEpoch=$callbackEpoch activeEpoch=$activeEpoch",
            )
        }
        return current
    }

    fun onTransportLost(session: DeviceSession, epoch: Long, context: String, status: Int) {
        // A loss reported by an older epoch is ignored.
        if (session.connectEpoch != epoch) return
        // Marks this epoch as lost, so discoverServices answers discover_transport_lost until
        // connect bumps the epoch and resets this value.
        session.transportLostDiscoveryEpoch = epoch
        session.discoveryInFlight = false
        cancelDiscoveryDeferral(session)
        // Status 22 blocks new connects for 1000 ms; any other status blocks them for 800 ms.
        extendCooldown(session, if (status == 22) 1000L else 800L)
        val cooldownMs = cooldownRemaining(session)
        Log.w(
            "NativeBLE",
            "Native transport loss device=${session.deviceId} epoch=$epoch context=$context status=$status cooldown=${cooldownMs}ms",
        )
    }

    fun extendCooldown(session: DeviceSession, durationMs: Long) {
        if (durationMs <= 0L) return
        // Never shortens an existing block. For example, blocked until 5000 with the time now
        // 4500, extending by 300 gives 4800, so 5000 stays.
        session.connectBlockedUntilMs = max(session.connectBlockedUntilMs, SystemClock.elapsedRealtime() + durationMs)
    }

    fun cooldownRemaining(session: DeviceSession): Long {
        val remaining = session.connectBlockedUntilMs - SystemClock.elapsedRealtime()
        // Clamped so a past block reads as 0, which connect treats as no cooldown.
        return if (remaining < 0L) 0L else remaining
    }

    // Protobuf wire types: 0 varint, 1 fixed64, 2 length-delimited, 5 fixed32.
    fun parseProtoField(bytes: ByteArray, offset: Int, wireType: Int): ProtoField? {
        // Other wire types, such as 3 and 4, and truncated input give null. The fixed types return
        // only the end offset, not their value.
        when (wireType) {
            0 -> {
                val (value, next) = readVarint(offset, bytes) ?: return null
                return VarintField(value, next)
            }
            1 -> {
                val end = offset + 8
                // For example, offset 4 with 12 bytes gives end 12, which is accepted; with 11
                // bytes it gives null.
                if (end <= bytes.size) return Fixed64Field(end)
            }
            2 -> {
                val (length, start) = readVarint(offset, bytes) ?: return null
                val end = length.toInt() + start
                // The length must fit in the bytes after it. With 10 bytes and data starting at 3,
                // a length of 7 ends at 10 and is accepted; a length of 8 returns null.
                if (length in 0..bytes.size - start) return BytesField(bytes.copyOfRange(start, end), end)
            }
            5 -> {
                val end = offset + 4
                if (end <= bytes.size) return Fixed32Field(end)
            }
        }
        return null
    }

    /** Returns the decoded value and the index just past it. */
    fun readVarint(offset: Int, bytes: ByteArray): Pair<Long, Int>? {
        var result = 0L
        var index = offset
        var shift = 0
        // Adds seven bits per byte, least significant first; the shift limit allows at most ten
        // bytes. For example, 0xAC 0x02 gives 44 + (2 shl 7) = 300, with the index two past the
        // offset. Input that ends first, or runs past ten bytes, gives null.
        while (index < bytes.size && shift < 64) {
            // The signed byte is sign-extended, but masking with 0x7f and testing 0x80 still read
            // the correct bits.
            val byte = bytes[index].toInt()
            result = result or ((byte and 0x7f).toLong() shl shift)
            index++
            if ((byte and 0x80) == 0) {
                return Pair(result, index)
            }
            shift += 7
        }
        return null
    }

    fun serviceToMap(service: BluetoothGattService, index: Int): Map<String, Any?> {
        // Instance ids join each UUID with its position, so repeated UUIDs stay distinct. For
        // example, the third characteristic C of a service U at index 1 gets "U#1#C#2".
        val characteristics = service.characteristics.mapIndexed { characteristicIndex, characteristic ->
            mapOf(
                "characteristicId" to characteristic.uuid.toString(),
                "characteristicInstanceId" to "${service.uuid}#$index#${characteristic.uuid}#$characteristicIndex",
                "serviceId" to (characteristic.service?.uuid?.toString() ?: ""),
                "isReadable" to ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0),
                "isWritableWithResponse" to
                    ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0),
                "isWritableWithoutResponse" to
                    ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0),
                "isNotifiable" to ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0),
                "isIndicatable" to ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0),
            )
        }
        return mapOf(
            "serviceId" to service.uuid.toString(),
            "serviceInstanceId" to "${service.uuid}#$index",
            "characteristicIds" to service.characteristics.map { it.uuid.toString() },
            "characteristics" to characteristics,
            "includedServices" to service.includedServices.mapIndexed { includedIndex, included ->
                serviceToMap(included, includedIndex)
            },
        )
    }

    fun publishAdapterState() {
        // The payload is built on the calling thread, then delivered on the main thread; it is
        // dropped if no sink is set at delivery time.
        val payload = mapOf("status" to adapterState())
        mainHandler.post {
            adapterStateSink?.success(payload)
        }
    }

    fun publishDevices() {
        // Sends the full list of known records, not just the changed one.
        val payload = scanResults.values.map(::deviceToMap)
        mainHandler.post {
            scanResultSink?.success(payload)
        }
    }

    /**
     * Hands the packets waiting for [session] to a listening notification stream. With nobody
     * listening they stay queued for takePendingFromRadioPackets.
     */
    fun deliverPendingFromRadio(session: DeviceSession) {
        val sink = stateSink ?: return
        // Each packet map gets the device id added before it is sent.
        drainNotifications(session.deviceId).forEach { sink.success(it + ("deviceId" to session.deviceId)) }
    }

    /**
     * Calls run directly, so the dispatcher runs on the calling thread rather than through
     * mainHandler.
     */
    fun publishNotification(payload: Map<String, Any>) = EventDispatcher(payload, 0).run()

    fun deviceToMap(device: DeviceRecord): Map<String, Any?> {
        return mapOf(
            "id" to device.deviceId,
            "name" to device.deviceName,
            "serviceData" to device.serviceData.mapValues { it.value.toIntList() },
            "manufacturerData" to device.manufacturerData.toIntList(),
            "rssi" to device.rssi,
            "serviceUuids" to device.serviceUuids,
            "connectable" to device.connectable,
        )
    }

    /**
     * Besides posting the state, this rebuilds the foreground notification so its text follows the
     * connection states.
     */
    fun postState(session: DeviceSession, failureCode: String? = null, failureMessage: String? = null) {
        val payload = mapOf(
            "deviceId" to session.deviceId,
            "connectionState" to session.state,
            "failureCode" to failureCode,
            "failureMessage" to failureMessage,
        )
        mainHandler.post {
            eventSink?.success(payload)
        }
        startForeground()
    }

    fun scheduleReconnect(session: DeviceSession, reason: String) {
        // The attempt counter is read, then incremented. Attempts 0 to 4 wait 2, 4, 8, 16 and 32
        // s; attempt 5 computes 64, which is capped to 60, as is every later attempt. Any longer
        // cooldown wins.
        val delaySeconds = min(60, 2 shl min(5, session.reconnectAttempt++))
        val cooldownMs = cooldownRemaining(session)
        val delayMs = max(delaySeconds * 1_000L, cooldownMs)
        Log.i("NativeBLE", "Scheduling native reconnect device=${session.deviceId} in ${delayMs}ms reason=$reason")
        val failureCode = classifyFailure(reason)
        session.reconnectRunnable?.let(mainHandler::removeCallbacks)
        val runnable = ReconnectRunnable(session, shouldRestore = true)
        mainHandler.postDelayed(runnable, delayMs)
        session.reconnectRunnable = runnable
        startForeground()
        postState(session, failureCode, reason)
    }

    /**
     * Checked in order against fixed wording. For example, "Native transport lost ..." gives
     * "discoverTransportLost", and anything unmatched gives "failedToConnect".
     */
    fun classifyFailure(message: String): String = when {
        message.contains("GATT status 22") -> "gattStatus22"
        message.startsWith("Native connect cooldown") -> "nativeConnectCooldown"
        message.startsWith("Native session busy") -> "nativeConnectBusy"
        message.startsWith("Native transport lost") || message.startsWith("Stale discovery session") -> "discoverTransportLost"
        else -> "failedToConnect"
    }

    fun updateForegroundState() {
        // The service is stopped only when there are no sessions and no persisted targets;
        // otherwise its notification is refreshed.
        if (devices.isEmpty() && !hasPersistentTargets()) {
            val current = service ?: return
            current.stopForeground(true)
            current.stopSelf()
            return
        }
        startForeground()
    }

    fun startForeground() {
        // Does nothing when no service is attached; reusing the same id updates the existing
        // notification rather than adding one.
        service?.startForeground(4107, buildNotification())
    }

    fun buildNotification(): Notification {
        // The flags bring an existing app task forward instead of stacking a new activity; without
        // a launch intent, the notification has no tap action.
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                appContext,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // Devices with a blank name are listed by their id.
        val connectedDeviceNames = devices.values
            .filter { it.state == "connected" }
            .map { it.deviceName.ifBlank { it.deviceId } }
        // Picks one of four texts: restoring when nothing is connected but targets are saved, idle
        // when nothing is connected and nothing is saved, the single device's name, or the number
        // of connected devices.
        val content = when {
            connectedDeviceNames.isEmpty() && hasPersistentTargets() -> "Восстановление подключения"
            connectedDeviceNames.isEmpty() -> "BLE сервис активен"
            connectedDeviceNames.size == 1 -> "Подключено к ${connectedDeviceNames.last()}"
            else -> "Подключено к ${connectedDeviceNames.size} устройствам"
        }

        return NotificationCompat.Builder(appContext, "dalora_native_ble")
            .setContentTitle("DaLora")
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .also { builder ->
                pendingIntent?.let(builder::setContentIntent)
            }
            .build()
    }

    /**
     * Opened on every call; the preferences are private to the app.
     */
    fun prefs(): SharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Masks each signed byte, so for example -1 becomes 255.
     */
    fun ByteArray.toIntList(): List<Int> = map { it.toInt() and 0xff }
    @JvmName("toIntListOf") fun toIntList(bytes: ByteArray) = bytes.toIntList()

    /**
     * A list qualifies only if every element is a Number; each element is truncated to a byte. For
     * example, [1, 255, 300] gives 1, -1, 44, while ["a", 1] gives null, because the counts
     * differ.
     */
    fun Any?.toByteArray(): ByteArray? {
        return when (this) {
            null -> null
            is ByteArray -> this
            is List<*> -> {
                val bytes = mapNotNull { if (it is Number) it.toInt() else null }
                if (bytes.size == size) ByteArray(bytes.size) { index -> bytes[index].toByte() } else null
            }
            else -> null
        }
    }
    /**
     * Same JVM-name separation for the extension above.
     */
    @JvmName("toByteArrayOf") fun toByteArray(value: Any?) = value.toByteArray()
}
