/*
 * Robolectric tests that host ProductVisionModule on a MainActivity through ExpoHost and check
 * what it sends back, as events or as HostPromise results. open() creates the camera view,
 * attaches it, sets its active prop and drains the main looper. frame() then hands one bitmap to
 * the bound analysis and returns the newest onFrame body. Outcomes that depend on time are reached
 * by advancing the main looper's clock with idleFor.
 */
package expo.modules.productvision

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ToneGenerator
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.camera.lifecycle.StandInCamera
import com.lorlarex.buizoslite.MainActivity
import expo.modules.kotlin.ExpoHost
import expo.modules.kotlin.HostedModule
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class ProductVisionModuleTest {
  private val looper = shadowOf(Looper.getMainLooper())
  /**
   * setup() takes the activity through create, start and resume, and StandInCamera.frame delivers
   * only while the bound owner is at least STARTED.
   */
  private var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private var host = ExpoHost(activity.application, activity)
  private var vision: HostedModule = host.create(ProductVisionModule())
  private var view: View? = null

  @After fun tearDown() { view?.let { vision.destroyView(it) } }

  /**
   * The new host starts with an empty event list, so errors() afterwards sees only the new
   * module's events.
   */
  private fun use(other: Activity) {
    activity = other
    host = ExpoHost(other.application, other)
    vision = host.create(ProductVisionModule())
  }

  private fun open(active: Boolean = true) = vision.createView(activity).also {
    view = it
    activity.setContentView(it)
    vision.setProp(it, "active", active)
    looper.idle()
  }

  private fun picture(color: Int, draw: (Canvas) -> Unit = {}) =
    Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).also { Canvas(it).apply { drawColor(color); draw(this) } }

  private val dark get() = picture(Color.rgb(10, 10, 10))
  /**
   * Alternating black and white 20-pixel squares: (x + y) / 20 % 2 is 0 for a black square, as at
   * x = 20, y = 20, and 1 for white, as at x = 20, y = 0.
   */
  private val sharp get() = picture(Color.WHITE) { canvas ->
    val black = Paint().apply { color = Color.BLACK }
    for (x in 0 until 400 step 20) for (y in 0 until 300 step 20)
      if ((x + y) / 20 % 2 == 0) canvas.drawRect(x.toFloat(), y.toFloat(), x + 20f, y + 20f, black)
  }

  /**
   * Fails unless a started camera's analyzer closes the image within ten seconds; last throws if
   * no onFrame event was ever sent.
   */
  private fun frame(bitmap: Bitmap): Map<String, Any?> {
    looper.idleFor(Duration.ofMillis(500))
    assertTrue(StandInCamera.frame(bitmap, 90))
    looper.idle()
    return host.events.last { it.first == "onFrame" }.second
  }

  private fun errors() = host.events.filter { it.first == "onError" }.map { it.second["message"] }

  @Test fun rates() {
    open()
    val bright = picture(Color.rgb(250, 250, 250))
    // Only the checkerboard rates ok, and only an ok frame carries a non-empty embedding.
    for ((bitmap, quality) in listOf(dark to "dark", bright to "bright", picture(Color.GRAY) to "blur", sharp to "ok")) {
      val body = frame(bitmap)
      assertEquals(quality, body["quality"])
      assertTrue(body["inferenceMs"] is Double)
      val embedding = body["embedding"] as List<*>
      assertEquals(quality == "ok", embedding.isNotEmpty())
      assertTrue(embedding.all { it is Float })
    }
    assertEquals(4, host.events.count { it.first == "onFrame" })
  }

  @Test fun captures() {
    open()
    val promise = vision.call("captureSample")
    frame(dark)
    // A dark frame leaves the capture pending; it resolves on the first ok frame.
    assertFalse(promise.isSettled)
    frame(sharp)
    val body = promise.await().value as Map<*, *>
    assertEquals("ok", body["quality"])
    // 192 is the embedder's 8 x 8 cells times three colour means.
    assertEquals(192, (body["embedding"] as List<*>).size)
    assertTrue(body["inferenceMs"] is Double)
    val uri = Uri.parse(body["thumbnailUri"] as String)
    assertEquals("file", uri.scheme)
    val file = File(uri.path!!)
    assertEquals(File(activity.noBackupFilesDir, "product-samples"), file.parentFile)
    val bytes = file.readBytes()
    assertEquals(224, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
  }

  @Test fun rejectsCaptures() {
    // Rejected NO_CAMERA both before any view exists and while the view is inactive.
    assertEquals("NO_CAMERA", vision.call("captureSample").code)
    val camera = open(active = false)
    assertEquals("NO_CAMERA", vision.call("captureSample").code)
    vision.setProp(camera, "active", true)
    looper.idle()
    val first = vision.call("captureSample")
    assertEquals("BUSY", vision.call("captureSample").code)
    // No frame ever arrives, so after five seconds of main-looper time the first capture is
    // rejected QUALITY.
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals("QUALITY", first.code)
    val next = vision.call("captureSample")
    vision.setProp(camera, "active", false)
    assertEquals("CANCELLED", next.code)
  }

  @Test fun clearsOnlySamples() {
    val root = File(activity.noBackupFilesDir, "product-samples")
    val sample = File(root, "a.jpg")
    val nested = File(root, "sub/b.jpg")
    val outside = File(activity.noBackupFilesDir, "c.jpg")
    for (file in listOf(sample, nested, outside)) file.apply { parentFile!!.mkdirs(); writeText("x") }
    // A file URI to a direct child, a bare path into a subfolder and a URI whose .. climbs out of
    // the folder; only the first file is deleted, yet the call still resolves.
    val paths = listOf(Uri.fromFile(sample).toString(), nested.path, "file://$root/../c.jpg")
    assertEquals(null, vision.call("clearImages", paths).await().code)
    assertFalse(sample.exists())
    assertTrue(nested.exists() && outside.exists())
  }

  @Test fun beeps() {
    vision.call("beep")
    val tone = ShadowToneGenerator.getPlayedTones().single()
    assertEquals(ToneGenerator.TONE_PROP_BEEP, tone.type())
    assertEquals(Duration.ofMillis(140), tone.duration())
  }

  @Test fun reportsErrors() {
    open()
    // LiveData.postValue delivers on the main thread, so the error reaches the module only once
    // the looper is idled.
    StandInCamera.fail(3, RuntimeException("msg"))
    looper.idle()
    assertEquals(listOf("Camera error 3: msg"), errors())
    vision.destroyView(view!!)
    // A plain android.app.Activity is not a LifecycleOwner; opening the view on it is expected to
    // send exactly one onError.
    use(Robolectric.buildActivity(Activity::class.java).setup().get())
    open()
    assertEquals(listOf("Activity lifecycle is unavailable"), errors())
  }
}
