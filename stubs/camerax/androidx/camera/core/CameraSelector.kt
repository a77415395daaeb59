// Stand-in for CameraX's CameraSelector (no registry here serves androidx.camera): it names the lens
// that the camera device must have.
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(CameraCharacteristics.LENS_FACING_BACK)
    }
}
