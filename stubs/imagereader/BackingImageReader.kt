// Stand-in for the CameraX image reader that a proxy wraps (not served here): the reader members only.
package imagereader

import cameraimpl.ImageReaderSource

interface BackingImageReader : ImageReaderSource
