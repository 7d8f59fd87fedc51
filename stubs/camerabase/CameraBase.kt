// Stand-in for CameraX base internals (not served here): the configuration error, and the image info
// that hands on the metadata it wraps.
package camerabase

import imageinfo.ImageMetadata

class CameraConfigException(message: String?) : Exception(message)

class ImageInfoWrapper(@JvmField val metadata: ImageMetadata) {
    fun getTimestamp(): Long = metadata.timestamp
}
