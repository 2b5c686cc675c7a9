// Stand-in for CameraX's PreviewView: an empty view, as no camera image is rendered here.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
  var scaleType = ScaleType.FILL_CENTER
  var implementationMode = ImplementationMode.COMPATIBLE
  val surfaceProvider = object : Preview.SurfaceProvider {}

  enum class ScaleType { FILL_CENTER }

  enum class ImplementationMode { COMPATIBLE }
}
