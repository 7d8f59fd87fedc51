/*
 * Buffers one received packet's bytes along with its backgroundNotified flag.
 */
package app.ble2

data class PendingFromRadioPacket(val value: ByteArray, val backgroundNotified: Boolean)
