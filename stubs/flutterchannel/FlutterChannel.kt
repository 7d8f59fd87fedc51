// Stand-in for Flutter's binary message handler and message codec (not served here). How a message
// is decoded is not in the code: decode takes the message's remaining bytes from the buffer.
package flutterchannel

import messaging.BinaryReply
import java.nio.ByteBuffer

interface BinaryHandler {
    fun readBaselineProfile(buffer: ByteBuffer, callback: BinaryReply?)
}

object MessageDecoder {
    @JvmStatic
    fun decode(buffer: ByteBuffer): ByteArray = ByteArray(buffer.remaining()).also { buffer.get(it) }
}
