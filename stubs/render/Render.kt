// Stand-in for Flutter's renderer binding (the engine is not served here): the host holds the surface
// producer it is given.
package render

import io.flutter.embedding.engine.renderer.k_2

interface RendererBinding {
    fun setRenderSurface(surfaceProducer: k_2)

    fun clearRenderSurface()
}

class RendererHost {
    var renderer: k_2? = null
}
