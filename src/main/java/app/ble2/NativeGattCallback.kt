/*
 * Handles GATT events for one device session, drops events from stale connections and drives the
 * session's one-at-a-time operation queue. Each completion handler checks that the session's
 * current operation has the expected type, clears it along with its timeout, reports the result,
 * then calls pumpQueue and enqueueSetup so the next queued operation or setup step can start.
 * Connection changes reset or tear down the shared DeviceSession fields and choose between a
 * native reconnect and removing the device. Reads of one characteristic feed a bounded inbound
 * packet queue and can raise a system notification for incoming text messages.
 */
package app.ble2

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.app.NotificationCompat
import com.niodyouwoh.dalora.R

/** GATT callback bound to one device session and one connection epoch. */
class NativeGattCallback(
    val device: DeviceSession,
    val epoch: Long,
) : BluetoothGattCallback() {
    /**
     * Both handled states pass the epoch guard first; any other state, such as connecting or
     * disconnecting, falls through the when unchanged.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Drops the event when BleHelper rejects this callback's session, epoch or gatt pairing.
        if (!BleHelper.acceptGattCallback(device, epoch, gatt)) return
        val id = device.deviceId
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                device.gatt = gatt
                device.state = "connected"
                device.reconnectAttempt = 0
                device.discoveredServices = emptyList()
                device.discoveryInFlight = false
                device.connectBlockedUntilMs = epoch
                // Service discovery is deferred until shortly after the connection comes up.
                device.discoveryReadyAtMs = SystemClock.elapsedRealtime() + 250L
                device.transportLostDiscoveryEpoch = -1L
                device.discoveryEpoch = 0L
                // Creates the scan record if the device was never seen in a scan, then refreshes
                // its name and marks it available.
                BleHelper.scanResults.getOrPut(id) { DeviceRecord(id, device.deviceName) }
                    .apply {
                        deviceName = device.deviceName
                        connectable = "available"
                    }
                device.backgroundReadInFlight = false
                device.backgroundReadQueued = false
                device.backgroundNotifyEnabled = false
                BleHelper.cancelDiscoveryDeferral(device)
                // runCatching turns a thrown exception into false, so the log shows whether the
                // high-priority request was accepted.
                val priorityRequested = runCatching { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }.getOrDefault(false)
                Log.i("NativeBLE", "Connected device=$id epoch=$epoch requestHighPriority=$priorityRequested discoveryReadyAt=${device.discoveryReadyAtMs}")
                BleHelper.postState(device, null, null)
                // Setup starts only after the connected state has been posted.
                BleHelper.enqueueSetup(device)
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                val error = if (status == BluetoothGatt.GATT_SUCCESS) "Disconnected" else "GATT status $status"
                val manual = device.manualDisconnect
                // Status 22 goes to onTransportLost; any other disconnect the user did not request
                // lengthens the cooldown by 800 ms, and a manual one changes neither.
                if (status == 22) {
                    BleHelper.onTransportLost(device, epoch, "onConnectionStateChange", status)
                } else if (!manual) {
                    BleHelper.extendCooldown(device, 800L)
                }
                // Takes a new epoch from the shared counter, so the session's connect epoch no
                // longer equals this callback's epoch.
                device.connectEpoch = BleHelper.epochCounter.incrementAndGet()
                BleHelper.cancelTimeout(device)
                BleHelper.cancelDiscoveryDeferral(device)
                // Closes the handle stored on the session and ignores any exception before
                // forgetting it.
                runCatching { device.gatt?.close() }
                device.gatt = null
                device.state = "disconnected"
                device.discoveredServices = emptyList()
                BleHelper.cancelTimeout(device)
                device.currentOperation = null
                device.discoveryInFlight = false
                BleHelper.cancelDiscoveryDeferral(device)
                device.backgroundReadInFlight = false
                device.backgroundReadQueued = false
                device.backgroundNotifyEnabled = false
                // A manual disconnect drops the inbound packets still queued for this connection.
                if (manual) device.pendingFromRadioPackets.clear()
                Log.i("NativeBLE", "Disconnected device=$id callbackEpoch=$epoch status=$status manual=$manual cooldown=${BleHelper.cooldownRemaining(device)}ms")
                // A manual disconnect posts no failure class and no error text; otherwise the
                // message, for example "GATT status 8" for status 8, is classified and sent.
                BleHelper.postState(device, if (manual) null else BleHelper.classifyFailure(error), error.takeUnless { manual })

                // A session marked for restore reconnects natively only while no Flutter binding
                // is attached; every other case removes the session from the device map and
                // republishes the device list and foreground state.
                if (!manual && device.shouldRestore) {
                    if (BleHelper.flutterBinding == null) BleHelper.scheduleReconnect(device, error)
                    else Log.i("NativeBLE", "Flutter attached; native reconnect suppressed for device=$id")
                } else {
                    BleHelper.devices.remove(id)
                    BleHelper.publishDevices()
                    BleHelper.updateForegroundState()
                }
            }
        }
    }

    /**
     * On success the services are stored even when no discovery operation is waiting, and setup
     * continues; on failure the current operation fails with the status.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (!BleHelper.acceptGattCallback(device, epoch, gatt)) return
        val id = device.deviceId
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("NativeBLE", "Service discovery complete device=$id epoch=$epoch")
            // A null service list is stored as empty.
            device.discoveredServices = gatt.services ?: emptyList()
            device.discoveryInFlight = false
            device.transportLostDiscoveryEpoch = -1L
            val op = device.currentOperation
            if (op is ServiceDiscoveryOperation) {
                // Each service is converted together with its list index, so the caller gets them
                // in discovery order.
                BleHelper.completeOperation(device) { completed -> (completed as ServiceDiscoveryOperation).onSuccess(device.discoveredServices.mapIndexed { i, s -> BleHelper.serviceToMap(s, i) }) }
            }
            BleHelper.enqueueSetup(device)
        } else {
            if (status == 22) {
                BleHelper.onTransportLost(device, epoch, "onServicesDiscovered", status)
                // After status 22 the link is also asked to disconnect, and any exception is
                // ignored.
                runCatching { gatt.disconnect() }
            }
            Log.w("NativeBLE", "Service discovery failed device=$id epoch=$epoch status=$status")
            BleHelper.failCurrent(device, "Service discovery failed with status $status")
        }
    }

    /**
     * Has no epoch check and routes the result by the session's current operation: a background
     * read is consumed here, a CharacteristicReadOperation is answered, and any other operation
     * makes the callback do nothing.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val op = device.currentOperation
        if (op is BackgroundReadOperation) {
            // The background read ends whatever its status, so its slot is freed before the result
            // is examined.
            BleHelper.cancelTimeout(device)
            device.currentOperation = null
            device.backgroundReadInFlight = false
            device.backgroundReadQueued = false
            // Only this characteristic's value is queued and parsed; a read of any other
            // characteristic only frees the slot.
            if (characteristic.uuid.toString().equals("2c55e69e-4993-11ed-b878-0242ac120002", ignoreCase = true)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Retry the background read shortly.
                    device.backgroundReadQueued = true
                    // Marks the read as queued again and asks for setup on the main handler 150 ms
                    // later.
                    BleHelper.mainHandler.postDelayed({ BleHelper.enqueueSetup(device) }, 150L)
                } else {
                    val value = characteristic.value ?: byteArrayOf()
                    if (value.isNotEmpty()) {
                        var shouldNotify = false
                        // Notification decoding runs only after the session knows its own node
                        // number and has finished downloading its config.
                        if (device.myNodeNum > 0 && device.configDownloaded) {
                            // Shows a notification for an incoming text message; a malformed packet shows none.
                            run decode@{
                                // Walks the outer message field by field and keeps the last
                                // length-delimited field 2. A tag's low three bits are the wire
                                // type and the remaining bits the field number, so tag 0x12 gives
                                // field 2 with wire type 2.
                                var meshPacketBytes: ByteArray? = null
                                var off = 0
                                while (off < value.size) {
                                    // A varint or field that cannot be parsed ends decoding with
                                    // no notification.
                                    val (tag, newOff) = BleHelper.readVarint(off, value) ?: return@decode
                                    val field = (tag shr 3).toInt()
                                    val wire = (tag and 7).toInt()
                                    val r = BleHelper.parseProtoField(value, newOff, wire) ?: return@decode
                                    if (field == 2 && r is BytesField) meshPacketBytes = r.value
                                    // Any result type other than the four known field kinds stops
                                    // decoding.
                                    off = when (r) {
                                        is VarintField -> r.nextOffset
                                        is BytesField -> r.nextOffset
                                        is Fixed32Field -> r.nextOffset
                                        is Fixed64Field -> r.nextOffset
                                        else -> return@decode
                                    }
                                }
                                val mp = meshPacketBytes ?: return@decode
                                var from = 0L
                                var to = 0L
                                var ch = 0
                                var payload: ByteArray? = null
                                var packetId = 0L
                                var moff = 0
                                // Same walk over the inner packet: field 1 goes to from, 2 to to,
                                // 3 to ch, 4 to payload bytes and 6 to packetId, and unknown
                                // fields are skipped.
                                while (moff < mp.size) {
                                    val (mtag, mnextOff) = BleHelper.readVarint(moff, mp) ?: return@decode
                                    val mfield = (mtag shr 3).toInt()
                                    val mwire = (mtag and 7).toInt()
                                    val mr = BleHelper.parseProtoField(mp, mnextOff, mwire) ?: return@decode
                                    when (mfield) {
                                        1 -> if (mr is VarintField) from = mr.value
                                        2 -> if (mr is VarintField) to = mr.value
                                        3 -> if (mr is VarintField) ch = mr.value.toInt()
                                        4 -> if (mr is BytesField) payload = mr.value
                                        6 -> if (mr is VarintField) packetId = mr.value
                                    }
                                    moff = when (mr) {
                                        is VarintField -> mr.nextOffset
                                        is BytesField -> mr.nextOffset
                                        is Fixed32Field -> mr.nextOffset
                                        is Fixed64Field -> mr.nextOffset
                                        else -> return@decode
                                    }
                                }
                                val pl = payload ?: return@decode
                                var portNum = 0L
                                var portPayload: ByteArray? = null
                                var poff = 0
                                // Third walk, over the payload: field 1 holds the port number and
                                // field 2 the port bytes.
                                while (poff < pl.size) {
                                    val (ptag, pnOff) = BleHelper.readVarint(poff, pl) ?: return@decode
                                    val pfield = (ptag shr 3).toInt()
                                    val pwire = (ptag and 7).toInt()
                                    val pr = BleHelper.parseProtoField(pl, pnOff, pwire) ?: return@decode
                                    when (pfield) { 1 -> if (pr is VarintField) portNum = pr.value; 2 -> if (pr is BytesField) portPayload = pr.value }
                                    poff = when (pr) {
                                        is VarintField -> pr.nextOffset
                                        is BytesField -> pr.nextOffset
                                        is Fixed32Field -> pr.nextOffset
                                        is Fixed64Field -> pr.nextOffset
                                        else -> return@decode
                                    }
                                }
                                // Only port number 1 with a byte payload continues toward a
                                // notification.
                                if (portNum != 1L || portPayload == null) return@decode
                                val text = portPayload!!.toString(Charsets.UTF_8)
                                // Own messages are not notified.
                                if (from == device.myNodeNum) return@decode
                                // Texts that start with "obj:" never notify, and a blank text
                                // notifies only if it is a voice-message marker, which is shown
                                // with a fixed label instead of its raw text.
                                if (text.startsWith("obj:")) return@decode
                                val isVM = text.startsWith("VOICEMSG|") || text.startsWith("VOICEMSGV3|")
                                if (!isVM && text.isBlank()) return@decode
                                val displayText = if (isVM) "🎤 Голосовое сообщение" else text
                                // On Android 13 and later the notification is skipped unless
                                // POST_NOTIFICATIONS is granted; older versions need no runtime
                                // check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    ContextCompat.checkSelfPermission(BleHelper.appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                    // POST_NOTIFICATIONS not granted.
                                    return@decode
                                }
                                // A destination of 0xFFFFFFFF is treated as a channel message and
                                // routed by channel index; any other value opens the direct chat
                                // with the sender, so from 42 gives "/chat?dmNode=42".
                                val isDm = to != 0xFFFFFFFFL
                                val route = if (isDm) "/chat?dmNode=$from" else "/chat?channel=$ch"
                                // If the package has no launch intent, no notification is posted.
                                val intent = BleHelper.appContext.packageManager.getLaunchIntentForPackage(BleHelper.appContext.packageName)
                                    ?.apply {
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        putExtra("open_route", route)
                                    } ?: return@decode
                                // The request code and the notification id use the same formula,
                                // which wraps on Int overflow: a hashCode of 10 and packet id 5
                                // give 10 * 31 + 5 = 315. The same packet again replaces its
                                // notification, and FLAG_UPDATE_CURRENT refreshes the intent
                                // extras.
                                val pi = PendingIntent.getActivity(
                                    BleHelper.appContext, device.deviceId.hashCode() * 31 + packetId.toInt(), intent,
                                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                )
                                val title = if (isDm) "[Meshtastic] Личное сообщение" else "[Meshtastic] Канал $ch"
                                // Posts on the "dalora_messages" channel, which must already exist
                                // on Android 8 and later for the notification to appear.
                                val notification = NotificationCompat.Builder(BleHelper.appContext, "dalora_messages")
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle(title)
                                    .setContentText(displayText)
                                    .setStyle(NotificationCompat.BigTextStyle().bigText(displayText))
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setAutoCancel(true)
                                    .setContentIntent(pi)
                                    .build()
                                val nm = BleHelper.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                nm.notify(device.deviceId.hashCode() * 31 + packetId.toInt(), notification)
                                // Set only after notify, so the queued packet records whether this
                                // read produced a notification.
                                shouldNotify = true
                            }
                        }

                        // Caps the queue at 512 packets by dropping the oldest one before
                        // appending.
                        if (device.pendingFromRadioPackets.size >= 512 && device.pendingFromRadioPackets.isNotEmpty()) {
                            device.pendingFromRadioPackets.removeFirst()
                        }
                        device.pendingFromRadioPackets.addLast(PendingFromRadioPacket(value, shouldNotify))
                        // The queued flag is set again after every non-empty value, before
                        // enqueueSetup runs below.
                        device.backgroundReadQueued = true
                    }
                    if (value.isNotEmpty() || device.backgroundReadQueued) {
                        // Delivery to the app runs later on the main handler, not on this
                        // callback's thread.
                        BleHelper.mainHandler.post { BleHelper.deliverPendingFromRadio(device) }
                    }
                }
            }
            // Every background-read path restarts the queue and setup before returning.
            BleHelper.pumpQueue(device)
            BleHelper.enqueueSetup(device)
            return
        }

        // Any operation other than a CharacteristicReadOperation ignores the read.
        val operation = op as? CharacteristicReadOperation ?: return
        // A non-success status fails the operation, with the status number in the message.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BleHelper.failCurrent(device, "Read failed with status $status")
            return
        }
        BleHelper.cancelTimeout(device)
        device.currentOperation = null
        if (op is ServiceDiscoveryOperation) {
            device.discoveryInFlight = false
        }
        // A null value is reported as an empty list.
        operation.onSuccess(characteristic.value?.let { BleHelper.toIntList(it) } ?: emptyList<Int>())
        BleHelper.pumpQueue(device)
        BleHelper.enqueueSetup(device)
    }

    /**
     * Matches only by operation type, so a write callback arriving while no
     * CharacteristicWriteOperation is current is ignored.
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val op = device.currentOperation
        val operation = op as? CharacteristicWriteOperation ?: return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BleHelper.failCurrent(device, "Write failed with status $status")
            return
        }
        BleHelper.cancelTimeout(device)
        device.currentOperation = null
        if (op is ServiceDiscoveryOperation) {
            device.discoveryInFlight = false
        }
        // Write success is reported through the operation's onSuccess task.
        operation.onSuccess.call()
        BleHelper.pumpQueue(device)
        BleHelper.enqueueSetup(device)
    }

    /**
     * Either kind of notification setup completes here; only the background kind sets
     * backgroundNotifyEnabled, and only the foreground kind reports success to its caller.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        val operation = device.currentOperation
        if (operation !is NotificationSetupOperation && operation !is BackgroundNotifySetupOperation) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BleHelper.failCurrent(device, "Notification setup failed with status $status")
            return
        }
        BleHelper.completeOperation(device) { completed ->
            if (completed is BackgroundNotifySetupOperation) device.backgroundNotifyEnabled = true
            if (completed is NotificationSetupOperation) completed.onSuccess.call()
        }
    }

    /**
     * Uses the overload for Android versions before 13, which reads characteristic.value, hence
     * the deprecation suppression.
     */
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Changes without a service or service UUID are ignored.
        val service = characteristic.service ?: return
        val serviceUuid = service.uuid?.toString() ?: return
        // Every change that has a service UUID is forwarded as a map with its bytes as an Int
        // list, whatever the characteristic.
        val data = mapOf<String, Any>(
            "deviceId" to device.deviceId,
            "serviceId" to serviceUuid,
            "characteristicId" to characteristic.uuid.toString(),
            "value" to BleHelper.toIntList(characteristic.value ?: byteArrayOf()),
        )
        BleHelper.mainHandler.post { BleHelper.publishNotification(data) }
        // A change of the mesh service's counter characteristic schedules a background read.
        if (!serviceUuid.equals("6ba1b218-15a8-461f-9fa8-5dcae273eafd", ignoreCase = true)) return
        if (!characteristic.uuid.toString().equals("ed9da18c-a800-4f66-a670-aa7547e34453", ignoreCase = true)) return
        // No read is queued while the session is not operational.
        if (!BleHelper.isOperational(device)) return
        device.backgroundReadQueued = true
        BleHelper.enqueueSetup(device)
    }

    /**
     * The granted mtu is passed to the waiting operation only on success.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        val op = device.currentOperation
        val operation = op as? MtuRequestOperation ?: return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BleHelper.failCurrent(device, "MTU request failed with status $status")
            return
        }
        BleHelper.cancelTimeout(device)
        device.currentOperation = null
        if (op is ServiceDiscoveryOperation) {
            device.discoveryInFlight = false
        }
        operation.onSuccess(mtu)
        BleHelper.pumpQueue(device)
        BleHelper.enqueueSetup(device)
    }
}
