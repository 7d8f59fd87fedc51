/*
 * Successful resolution outcome carrying the accepted feature selection.
 */
package camerax.feature

import featureselection.FeatureSelection

data class Supported(val resolvedFeatureGroup: FeatureSelection) : FeatureResolution
