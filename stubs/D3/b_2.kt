// Stand-in for D3.b_2 (BLE library's UUID names, not served here). a(uuid) gives the lookup key of a UUID built on
// the Bluetooth base UUID (its 16-bit short form, e.g. "180f"), null for any other UUID; a, b and c are the service,
// characteristic and descriptor name tables, holding a few of the Bluetooth SIG's assigned names.
package D3

import java.util.UUID

object b_2 {
    val a: Map<String, String> = mapOf("1800" to "Generic Access", "1801" to "Generic Attribute",
        "180a" to "Device Information", "180d" to "Heart Rate", "180f" to "Battery Service")
    val b: Map<String, String> = mapOf("2a00" to "Device Name", "2a01" to "Appearance", "2a05" to "Service Changed",
        "2a19" to "Battery Level", "2a24" to "Model Number String", "2a29" to "Manufacturer Name String",
        "2a37" to "Heart Rate Measurement")
    val c: Map<String, String> = mapOf("2900" to "Characteristic Extended Properties",
        "2901" to "Characteristic User Description", "2902" to "Client Characteristic Configuration")

    fun a(uuid: UUID): String? {
        val msb = uuid.mostSignificantBits
        if ((msb and -0xffff00000001L) != 0x1000L || uuid.leastSignificantBits != -0x7fffff7fa064cb05L) return null
        return "%04x".format((msb ushr 32) and 0xffff)
    }
}
