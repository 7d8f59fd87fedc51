// Stand-in for CameraX image metadata (not served here): holds what it was given; the meaning of the
// first value is not in the code.
package imageinfo

import cameraimpl.TagValues

class ImageMetadata(@JvmField val tag: Any?, @JvmField val tags: TagValues, @JvmField val timestamp: Long)
