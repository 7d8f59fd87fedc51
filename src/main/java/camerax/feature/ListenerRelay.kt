package camerax.feature

import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderSource

/**
 * Relays the backing reader's image-available call to [listener], naming [source] (the proxy) as the
 * reader. [mKind] is kept as given; kind 0 is the only one used.
 */
class ListenerRelay(@JvmField val mKind: Int, private val source: Any?, private val listener: ImageAvailableListener) :
    ImageAvailableListener {
    override fun onImageAvailable(reader: ImageReaderSource) {
        listener.onImageAvailable(source as ImageReaderSource)
    }
}
