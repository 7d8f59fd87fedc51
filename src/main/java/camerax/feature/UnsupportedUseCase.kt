/*
 * Resolution outcome naming the use case that could not be supported.
 */
package camerax.feature

import cameracore.CameraUseCase

data class UnsupportedUseCase(val unsupportedUseCase: CameraUseCase) : FeatureResolution
