// Stand-in for CameraX's Preview (no registry here serves androidx.camera): the use case that would
// send the camera's frames to a surface; this plain camera device has none to send.
package androidx.camera.core

class Preview private constructor() {
    interface SurfaceProvider

    /**
     * Ignores the provider; CameraX's Preview sends camera frames to it.
     */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}
