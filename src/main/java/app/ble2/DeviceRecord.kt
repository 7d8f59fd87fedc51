/*
 * Holds one scanned device's advertised details; rssi starts at -100 and connectable at "unknown"
 * until they are filled in.
 */
package app.ble2

data class DeviceRecord(
    val deviceId: String,
    var deviceName: String,
    var rssi: Int = -100,
    var serviceUuids: List<String> = emptyList(),
    var serviceData: Map<String, ByteArray> = emptyMap(),
    var manufacturerData: ByteArray = ByteArray(0),
    var connectable: String = "unknown"
)
