// Stand-in for CameraX utilities (not served here): logging through android.util.Log, a state check,
// and the feature group validator. The validator's own rules are not in the code; its failure is logged
// as the camera info's check, so it hands the group to the camera, which throws when it rejects it.
package util

import android.util.Log
import cameraimpl.CameraInfoSource
import featureselection.FeatureSelection
import session.FeatureSessionConfig

object CameraLog {
    @JvmStatic
    fun debug(tag: String, message: String) = Log.d(tag, message)

    @JvmStatic
    fun warn(tag: String, message: String, e: Throwable) = Log.w(tag, message, e)
}

object Checks {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) = check(condition) { message }
}

object FeatureGroupValidator {
    @JvmStatic
    fun validate(camera: CameraInfoSource, config: FeatureSessionConfig, group: FeatureSelection) =
        camera.checkResolvedFeatureGroup(config, group)
}
