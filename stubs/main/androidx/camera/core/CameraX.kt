// Stand-in for CameraX's core classes (not served here): only the members ProductCameraView calls.
// Frames come from StandInCamera (../lifecycle/ProcessCameraProvider.kt), not from a device.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

abstract class UseCase

class Preview private constructor() : UseCase() {
  var surfaceProvider: SurfaceProvider? = null
    private set

  fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

  interface SurfaceProvider

  class Builder {
    fun build() = Preview()
  }
}

class ImageAnalysis private constructor() : UseCase() {
  internal var executor: Executor? = null
  internal var analyzer: Analyzer? = null

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  // Frames arrive as the caller hands them, one at a time, in RGBA.
  class Builder {
    /**
     * These three ignore their argument, unlike CameraX, which applies the target resolution,
     * backpressure strategy and output format to the frames it delivers.
     */
    fun setTargetResolution(size: Size) = this
    fun setBackpressureStrategy(strategy: Int) = this
    fun setOutputImageFormat(format: Int) = this
    fun build() = ImageAnalysis()
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
    const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
  }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy internal constructor(private val frame: Bitmap, rotationDegrees: Int, private val closed: CountDownLatch) {
  val imageInfo = ImageInfo(rotationDegrees)

  fun toBitmap(): Bitmap = frame.copy(Bitmap.Config.ARGB_8888, false)

  fun close() = closed.countDown()
}

class CameraState(val error: StateError?) {
  class StateError(val code: Int, val cause: Throwable?)
}

class CameraInfo internal constructor() {
  val cameraState: LiveData<CameraState> = MutableLiveData(CameraState(null))
}

class Camera internal constructor() {
  val cameraInfo = CameraInfo()
}

class CameraSelector private constructor() {
  companion object {
    @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
  }
}
