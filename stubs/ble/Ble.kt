// Stand-in for BLE library internals (not served here). What makes a Condition met is not in the
// code: it is an interface that only answers isMet. A DescriptorEntry holds the item it was given.
package ble

fun interface Condition {
    fun isMet(): Boolean
}

class DescriptorEntry(@JvmField val item: Any?)
