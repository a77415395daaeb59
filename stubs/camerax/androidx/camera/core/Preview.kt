// Stand-in for CameraX's Preview (no registry here serves androidx.camera): it holds the surface that
// the camera would draw into; this plain camera device sends it no frames.
package androidx.camera.core

class Preview private constructor() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}
