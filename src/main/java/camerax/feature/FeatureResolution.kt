package camerax.feature

/**
 * Outcome of resolving a feature group: [Supported], [Unsupported], [UnsupportedUseCase] or [UseCaseMissing].
 */
interface FeatureResolution

/**
 * Result when no feature group passes the support checks.
 */
object Unsupported : FeatureResolution
