// Stand-in for a CameraX feature (not served here): each feature's support rules are not in the code,
// so it is an interface that answers whether a camera supports it in a session.
package featureoption

import cameraimpl.CameraInfoSource
import session.FeatureSessionConfig

interface FeatureOption {
    fun isSupportedBy(camera: CameraInfoSource, config: FeatureSessionConfig): Boolean
}
