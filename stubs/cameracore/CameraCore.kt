// Stand-in for CameraX core internals (not served here): an image frame, and a frame that reports a
// given size and image info for the frame it wraps.
package cameracore

import android.util.Size
import camerabase.ImageInfoWrapper

interface ImageFrame {
    fun getWidth(): Int

    fun getHeight(): Int

    fun getImageInfo(): ImageInfoWrapper
}

class SizedImageFrame(@JvmField val image: ImageFrame, @JvmField val size: Size, private val info: ImageInfoWrapper) :
    ImageFrame {
    override fun getWidth(): Int = size.width

    override fun getHeight(): Int = size.height

    override fun getImageInfo(): ImageInfoWrapper = info
}

interface CameraUseCase
