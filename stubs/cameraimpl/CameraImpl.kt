// Stand-in for CameraX implementation internals (not served here). The image reader's members are
// those ProxyAdapter overrides. The listener is told which reader has an image (its method is not in
// the code; it takes the reader, the plainest reading). What a camera's check of a resolved feature
// group does is not in the code: the camera throws IllegalArgumentException or CameraConfigException
// when it rejects the group. TagValues.EMPTY is an empty tag bundle.
package cameraimpl

import android.view.Surface
import cameracore.ImageFrame
import featureselection.FeatureSelection
import session.FeatureSessionConfig
import java.util.concurrent.Executor

fun interface CameraInfoSource {
    fun checkResolvedFeatureGroup(config: FeatureSessionConfig, group: FeatureSelection)
}

fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderSource)
}

interface ImageReaderSource {
    fun getImageFormat(): Int
    fun getMaxImages(): Int
    fun addListener(listener: ImageAvailableListener, executor: Executor)
    fun acquireNextImage(): ImageFrame?
    fun acquireLatestImage(): ImageFrame?
    fun cancelCapture()
    fun getWidth(): Int
    fun getHeight(): Int
    fun getSurface(): Surface
    fun close()
}

class TagValues private constructor() {
    companion object {
        @JvmField
        val EMPTY = TagValues()
    }
}
