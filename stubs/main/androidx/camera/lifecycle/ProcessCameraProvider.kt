// Stand-in for CameraX's ProcessCameraProvider and, as StandInCamera, for the camera device: frames
// that a caller hands it reach the analyzer of the bound ImageAnalysis on that analyzer's executor.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
  internal val bound = mutableListOf<UseCase>()
  internal var owner: LifecycleOwner? = null
  internal var camera: Camera? = null

  /**
   * The selector is ignored here, while CameraX opens the camera it selects.
   */
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
    this.owner = owner
    bound += useCases
    return Camera().also { camera = it }
  }

  fun unbind(vararg useCases: UseCase) {
    bound -= useCases.toSet()
  }

  companion object {
    internal val instance = ProcessCameraProvider()

    /**
     * The future is already done here, whereas CameraX completes it only after its initialisation.
     */
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
  }
}

object StandInCamera {
  /** Delivers one frame; true once the analyzer has closed it, false when no open camera analyses frames. */
  fun frame(bitmap: Bitmap, rotationDegrees: Int): Boolean {
    val provider = ProcessCameraProvider.instance
    val analysis = provider.bound.filterIsInstance<ImageAnalysis>().lastOrNull() ?: return false
    if (provider.owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) return false
    val closed = CountDownLatch(1)
    analysis.executor!!.execute { analysis.analyzer!!.analyze(ImageProxy(bitmap, rotationDegrees, closed)) }
    return closed.await(10, TimeUnit.SECONDS)
  }

  /** Posts a camera error to the bound camera's state. */
  fun fail(code: Int, cause: Throwable?) {
    (ProcessCameraProvider.instance.camera!!.cameraInfo.cameraState as MutableLiveData).postValue(
      CameraState(CameraState.StateError(code, cause))
    )
  }
}
