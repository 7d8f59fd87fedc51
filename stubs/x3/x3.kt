// Stand-ins for package x3 (BLE library's log formatting, not served here). b_2.c(address) and b_2.d(uuid) give the
// text of an address and a UUID; their formats are not revealed, so both give the plain value. c_2.a.a(properties)
// names the set property bits of a characteristic (the separator is not revealed: ", ").
package x3

import android.bluetooth.BluetoothGattCharacteristic as G
import java.util.UUID

object b_2 {
    fun c(address: String?): String? = address
    fun d(uuid: UUID): String = uuid.toString()
}

class c_2 {
    val a = PropertyNames()

    class PropertyNames {
        fun a(properties: Int): String = NAMES.filter { (properties and it.first) != 0 }.joinToString(", ") { it.second }
    }
}

private val NAMES = listOf(G.PROPERTY_BROADCAST to "BROADCAST", G.PROPERTY_READ to "READ",
    G.PROPERTY_WRITE_NO_RESPONSE to "WRITE_NO_RESPONSE", G.PROPERTY_WRITE to "WRITE", G.PROPERTY_NOTIFY to "NOTIFY",
    G.PROPERTY_INDICATE to "INDICATE", G.PROPERTY_SIGNED_WRITE to "SIGNED_WRITE", G.PROPERTY_EXTENDED_PROPS to "EXTENDED_PROPS")
