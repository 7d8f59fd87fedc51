/*
 * Routes method-channel calls from the Dart side to NativeBleManager by matching the method name,
 * answering each call through the MethodChannel.Result it was given. Device-touching methods first
 * run a scan or connect permission check, and missing or blank arguments are answered with
 * "invalid_args". Some branches answer at once with success. Others (MTU, service discovery,
 * reads, writes, notifications) hand the Result to the manager, which must answer it later.
 * Exceptions thrown synchronously in a branch become "permission_denied" or "native_ble_error".
 */
package app.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import app.ble2.NativeBleManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the native BLE method calls coming from the Dart layer.
 * Unknown methods are answered with `notImplemented()`.
 */
object NativeBlePlugin: MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Runs before dispatch on every call, passing the manager's own appContext back into init,
        // so each branch below can rely on whatever init prepares.
        NativeBleManager.init(NativeBleManager.appContext)
        try {
            when (call.method) {
                "getStatus" -> result.success(NativeBleManager.adapterState())
                "isSupported" -> {
                    // Reports true only when the system returns a BluetoothManager and that
                    // manager has an adapter. No permission check is made, so this answers even
                    // when no Bluetooth permission is granted.
                    val adapter =
                        (NativeBleManager.appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                    result.success(adapter != null)
                }

                "startScan" -> {
                    // The check is given the Result. When it returns false the handler stops here
                    // without calling the Result itself.
                    if (!NativeBleManager.checkScanPermission(result)) return
                    // A missing list becomes empty and blank entries are dropped. For example,
                    // ["180D", " "] becomes ["180D"], and an empty list is still passed to
                    // startScan.
                    val services = (call.argument<List<String>>("serviceUuids") ?: emptyList()).filter { !it.isBlank() }
                    // A missing timeout stays null. An Int from Dart is widened to Long, so 10000
                    // becomes 10000L.
                    val timeoutMs = call.argument<Int>("timeoutMs")?.toLong()
                    NativeBleManager.startScan(services, timeoutMs)
                    // Success is sent as soon as startScan returns. Scan results are not delivered
                    // through this Result.
                    result.success(null)
                }

                "stopScan" -> {
                    NativeBleManager.stopScan()
                    result.success(null)
                }

                "getConnectedDevices" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    result.success(NativeBleManager.getConnectedAddresses())
                }

                "getBondedDevices" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val adapter =
                        (NativeBleManager.appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                    // Without an adapter this answers an empty list. Otherwise it answers only the
                    // address of each bonded device.
                    result.success(adapter?.bondedDevices?.map { it.address } ?: emptyList<String>())
                }

                "getSystemDevices" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    result.success(NativeBleManager.listKnownDevices())
                }

                "connectDevice" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val deviceId = call.argument<String>("deviceId")
                    // Both null and blank IDs, such as "" or "  ", are rejected before any manager
                    // call.
                    if (deviceId.isNullOrBlank()) {
                        result.error("invalid_args", "deviceId is required", null)
                        return
                    }
                    val requestedName = call.argument<String>("name")
                    // Fall back to the name seen during scanning, or an empty name.
                    val resolvedName = requestedName ?: NativeBleManager.scanResults[deviceId]?.deviceName ?: ""
                    // Every connect made through this handler passes shouldRestore = true.
                    NativeBleManager.connect(deviceId, resolvedName, shouldRestore = true)
                    result.success(null)
                }

                "disconnectDevice" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val deviceId = call.argument<String>("deviceId")
                    // Only a boolean true enables this; a missing value, false, or the string
                    // "true" all give false. It is read before deviceId is validated, but it is
                    // used only after validation passes.
                    val preserveRestore = call.argument<Any?>("preserveRestore") == true
                    if (deviceId.isNullOrBlank()) {
                        result.error("invalid_args", "deviceId is required", null)
                        return
                    }
                    NativeBleManager.disconnect(deviceId, shouldRestore = preserveRestore)
                    result.success(null)
                }

                "requestMtu" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val deviceId = call.argument<String>("deviceId")
                    val mtu = call.argument<Int>("mtu")
                    // Both arguments are required; a missing mtu alone is enough to reject the
                    // call.
                    if (deviceId.isNullOrBlank() || mtu == null) {
                        result.error("invalid_args", "deviceId and mtu are required", null)
                        return
                    }
                    // No answer is sent here. The Result is handed to requestMtu, which must
                    // answer it.
                    NativeBleManager.requestMtu(deviceId, mtu, result)
                }

                "discoverServices" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val deviceId = call.argument<String>("deviceId")
                    if (deviceId.isNullOrBlank()) {
                        result.error("invalid_args", "deviceId is required", null)
                        return
                    }
                    // The Result is passed on, so the manager answers it once discovery finishes
                    // or fails.
                    NativeBleManager.discoverServices(deviceId, result)
                }

                "readCharacteristic" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    // parseTarget returning null means the call lacks the fields needed to pick a
                    // characteristic, and the call is rejected.
                    val args = NativeBleManager.parseTarget(call)
                    if (args == null) {
                        result.error("invalid_args", "characteristic args are required", null)
                        return
                    }
                    NativeBleManager.readCharacteristic(args, result)
                }

                "writeCharacteristicWithResponse" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val args = NativeBleManager.parseTarget(call)
                    // A value that toByteArray cannot convert gives null and is rejected together
                    // with a missing target.
                    val bytes = NativeBleManager.toByteArray(call.argument<Any?>("value"))
                    if (args == null || bytes == null) {
                        result.error("invalid_args", "characteristic args and value are required", null)
                        return
                    }
                    // WRITE_TYPE_DEFAULT selects the acknowledged write type; the manager is
                    // responsible for answering the Result.
                    NativeBleManager.writeCharacteristic(
                        args,
                        bytes,
                        android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                        result
                    )
                }

                "writeCharacteristicWithoutResponse" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val args = NativeBleManager.parseTarget(call)
                    val bytes = NativeBleManager.toByteArray(call.argument<Any?>("value"))
                    if (args == null || bytes == null) {
                        result.error("invalid_args", "characteristic args and value are required", null)
                        return
                    }
                    // Identical to the acknowledged branch except for WRITE_TYPE_NO_RESPONSE.
                    NativeBleManager.writeCharacteristic(
                        args,
                        bytes,
                        android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                        result
                    )
                }

                "subscribeToCharacteristic" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val args = NativeBleManager.parseTarget(call)
                    if (args == null) {
                        result.error("invalid_args", "characteristic args are required", null)
                        return
                    }
                    // Subscribe and unsubscribe share setNotify and differ only in the enabled
                    // flag.
                    NativeBleManager.setNotify(args, enabled = true, result = result)
                }

                "unsubscribeFromCharacteristic" -> {
                    if (!NativeBleManager.checkConnectPermission(result)) return
                    val args = NativeBleManager.parseTarget(call)
                    if (args == null) {
                        result.error("invalid_args", "characteristic args are required", null)
                        return
                    }
                    NativeBleManager.setNotify(args, enabled = false, result = result)
                }

                "takePendingFromRadioPackets" -> {
                    // This branch and the two below make no permission check; they only reach the
                    // manager's stored per-device state.
                    val deviceId = call.argument<String>("deviceId")
                    if (deviceId.isNullOrBlank()) {
                        result.error("invalid_args", "deviceId is required", null)
                        return
                    }
                    // Answers with whatever drainNotifications returns for this device.
                    result.success(NativeBleManager.drainNotifications(deviceId))
                }

                "syncMeshtasticContext" -> {
                    val deviceId = call.argument<String>("deviceId")
                    // Reading as Number accepts either Int or Long from Dart, so large node
                    // numbers survive toLong. A missing value is stored as 0L.
                    val myNodeNum = call.argument<Number>("myNodeNum")?.toLong() ?: 0L
                    // As with preserveRestore, only a boolean true sets the flag.
                    val configDownloaded = call.argument<Any?>("configDownloaded") == true
                    if (deviceId.isNullOrBlank()) {
                        result.error("invalid_args", "deviceId is required", null)
                        return
                    }
                    NativeBleManager.saveDeviceState(deviceId, myNodeNum, configDownloaded)
                    result.success(null)
                }

                "clearMeshtasticContext" -> {
                    val deviceId = call.argument<String>("deviceId")
                    if (deviceId.isNullOrBlank()) {
                        result.error("invalid_args", "deviceId is required", null)
                        return
                    }
                    // Called only after deviceId passes the same null-or-blank check as the other
                    // branches.
                    NativeBleManager.clearDeviceState(deviceId)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        } catch (e: SecurityException) {
            // This catch must stay before the Throwable catch, or SecurityException would be
            // reported as "native_ble_error". Only exceptions thrown during this call are caught,
            // not those in later asynchronous callbacks.
            result.error("permission_denied", e.message, null)
        } catch (e: Throwable) {
            // e.message may be null, in which case the error is sent without a message.
            result.error("native_ble_error", e.message, null)
        }
    }
}
