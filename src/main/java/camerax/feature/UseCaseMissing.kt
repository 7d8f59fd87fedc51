/*
 * Resolution outcome pairing a feature with the use cases it requires.
 */
package camerax.feature

import featureoption.FeatureOption

data class UseCaseMissing(val requiredUseCases: String, val featureRequiring: FeatureOption) : FeatureResolution
