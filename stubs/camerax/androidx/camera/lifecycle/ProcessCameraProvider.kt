// Stand-in for CameraX's ProcessCameraProvider (no registry here serves androidx.camera): a plain camera
// device that shows no picture. Binding fails, as CameraX does, when Camera2 lists no camera with the
// lens that the selector asks for.
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val context: Context) {
    /** The plain camera device keeps no binding, so there is nothing to clear. */
    fun unbindAll() {}

    /**
     * Only looks for a camera with the lens; unlike CameraX, it ignores owner and use cases, binds
     * nothing and returns no Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: Preview) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val found = manager.cameraIdList.any {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == selector.lensFacing
        }
        require(found) { "No available camera can be found" }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(ProcessCameraProvider(context)) }
    }
}
