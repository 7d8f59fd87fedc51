// Stand-in for CameraX session types (not served here): a session hook, and a session config holding
// its features and use cases.
package session

import cameracore.CameraUseCase
import featureoption.FeatureOption

interface SessionHook {
    fun get(): Any

    fun onCleared()
}

class FeatureSessionConfig(@JvmField val features: Set<FeatureOption>, @JvmField val useCases: List<CameraUseCase>)
