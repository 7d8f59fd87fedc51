// Stand-in for a CameraX feature group (not served here): holds the features it was given.
package featureselection

import featureoption.FeatureOption

data class FeatureSelection(val features: Set<FeatureOption>)
