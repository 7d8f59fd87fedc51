/*
 * Carries one decoded text message with its packet id, sender, recipient, channel and text.
 */
package app.ble2

data class DecodedTextMessage(val packetId: Long, val from: Long, val to: Long, val channel: Int, val text: String) {
}
