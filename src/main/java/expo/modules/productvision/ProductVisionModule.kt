/*
 * Exposes an Expo native module providing a camera view, sample capture, deletion of stored sample
 * files and a short beep. The companion's weak reference to a ProductCameraView is the shared
 * state: captureSample reads it and rejects when it holds no view. clearImages turns URIs into
 * canonical paths before deleting.
 */
package expo.modules.productvision

import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.lang.ref.WeakReference

class ProductVisionModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ProductVision")

    AsyncFunction("captureSample") { promise: Promise ->
      val view = currentView.get()
      if (view == null) {
        promise.reject("NO_CAMERA", "Camera is not ready", null)
        return@AsyncFunction
      }
      view.capture(promise)
    }

    AsyncFunction("clearImages") { paths: List<String> ->
      val root = File(appContext.reactContext!!.noBackupFilesDir, "product-samples").canonicalFile

      // Only plain files directly inside the samples directory are deleted.
      paths
        .map { uri -> Uri.parse(uri).path ?: "" }
        .map { path -> File(path).canonicalFile }
        .filter { file -> file.parentFile == root }
        .forEach { file ->
          if (file.isFile) file.delete()
        }
    }

    Function("beep") {
      try {
        val generator = ToneGenerator(AudioManager.STREAM_MUSIC, 65)
        generator.startTone(ToneGenerator.TONE_PROP_BEEP, 140)
        // The generator is released 250 ms later, after the 140 ms tone has finished.
        Handler(Looper.getMainLooper()).postDelayed({ generator.release() }, 250)
      } catch (_: Exception) {
      }
    }

    View(ProductCameraView::class) {
      Events("onFrame", "onError")
      Prop("active") { view: ProductCameraView, active: Boolean ->
        view.setCameraActive(active)
      }
      OnViewDestroys { view -> view.dispose() }
    }
  }

  companion object {
    /**
     * A weak reference keeps this module from holding on to a destroyed view; until it is
     * assigned, captureSample rejects with NO_CAMERA.
     */
    var currentView: WeakReference<ProductCameraView?> = WeakReference(null)
  }
}
