// Stand-in for CameraX's PreviewView (no registry here serves androidx.camera): an empty view where the
// camera picture would show.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * An empty provider; CameraX's view draws frames through it.
     */
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
