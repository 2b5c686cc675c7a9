// The start: does the host's part, as the app's Expo modules runtime, React Native and Android do, and
// prints each call and what came back. Run it as the README says; it is not part of the test run.
package example

import android.Manifest
import android.app.job.JobScheduler
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.camera.lifecycle.StandInCamera
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.lorlarex.buizoslite.MainActivity
import expo.modules.kotlin.ExpoHost
import expo.modules.ownerprinter.OwnerPrinterModule
import expo.modules.ownerspeech.OwnerSpeechModule
import expo.modules.ownerupdater.OwnerUpdaterModule
import expo.modules.productvision.ProductVisionModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.cynodex.pdfthumbnail.NativePdfThumbnailSpec
import org.cynodex.pdfthumbnail.PdfThumbnailPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * Robolectric runs main-looper work only when the test idles the looper. Every step below that
   * posts to the main thread, such as starting speech, cancelling, binding the camera or
   * delivering a frame, is therefore followed by an idle before its results are read.
   */
  private val looper = shadowOf(Looper.getMainLooper())

  private fun show(call: String, result: Any?) = println("$call -> $result")

  @Test fun run() {
    // setup() takes the activity through create, start and resume, which gives the camera view a
    // running lifecycle.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = activity.application
    // Granted before the modules exist; without them pairedPrinters and start reject, as the
    // module tests show.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO)
    val host = ExpoHost(app, activity)

    // OwnerPrinter: one paired printer; the bytes it receives are read from its socket.
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    // The address is written in upper case because printReceipt refuses the same address in lower
    // case.
    val device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC").also { shadowOf(it).setName("Counter printer") }
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setBondedDevices(setOf(device))
    val printer = host.create(OwnerPrinterModule())
    show("OwnerPrinter.pairedPrinters()", printer.call("pairedPrinters"))
    val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
    val bytes = ByteArrayOutputStream()
    // 384 dots make 48 bytes per raster row, which is the figure used below to read the dots.
    val printed = printer.call("printReceipt", "bluetooth", "00:11:22:AA:BB:CC", 0, 384, listOf("TEA x2   30.00", "TOTAL    30.00"), true)
    // The print runs while this loop drains the sink. The loop stops only once the promise has
    // settled and nothing is left to read, so bytes written just before settling are still
    // counted.
    while (!printed.isSettled || sink.available() > 0) {
      if (sink.available() > 0) bytes.write(sink.read()) else Thread.sleep(5)
    }
    val sent = bytes.toByteArray()
    show("OwnerPrinter.printReceipt(bluetooth, 00:11:22:AA:BB:CC, 384 dots, 2 lines, cut)", printed)
    // Shows the first two bytes, the eight after them, and the last six, which is the tail
    // OwnerPrinterModuleTest expects when cut is true.
    println("  the printer got ${sent.size} bytes: " + listOf(sent.take(2), sent.drop(2).take(8), sent.takeLast(6))
      .joinToString(" ... ") { part -> part.joinToString(" ") { "%02X".format(it) } })
    for (row in 6 until 30 step 2) { // the first band's dots under the first line, every other row and column
      // A dot is in byte 10 + row * 48 + x / 8 at bit 7 - x % 8, skipping the 2 + 8 starting
      // bytes. For example, row 6 and x = 9 read byte 10 + 288 + 1 = 299 with mask 64. Each # is a
      // set dot, on a grid halved to 80 by 12.
      println("  " + (0 until 160 step 2).joinToString("") { x -> if (sent[10 + row * 48 + x / 8].toInt() and (128 shr x % 8) != 0) "#" else "." })
    }

    // OwnerSpeech: a phone speech session that hears one phrase, then is cancelled.
    val speech = host.create(OwnerSpeechModule())
    // The arguments are the session id, the language, false for phone speech rather than
    // on-device, and the phrase hints; the events then carry onDevice false.
    val started = speech.call("start", "session-1", "en-IN", false, listOf("milk"))
    // Idling lets the start settle before the recognizer is looked up and driven by hand.
    looper.idle()
    show("OwnerSpeech.start(session-1, en-IN, phone speech, [milk])", started)
    val engine = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    engine.triggerOnReadyForSpeech(Bundle())
    engine.triggerOnResults(Bundle().apply {
      putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("two milk packets"))
      putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f))
    })
    speech.call("cancel", "session-1")
    // Idle so that the stopped event from the cancel is emitted before the events are printed.
    looper.idle()
    // Null fields are dropped to keep each event short.
    host.events.filter { it.first == "onSpeech" }.forEach { (name, body) -> println("  $name ${body.filterValues { it != null }}") }

    // ProductVision: the camera view, active, sees a well-lit patterned product; a sample is captured.
    val vision = host.create(ProductVisionModule())
    val view = vision.createView(activity)
    activity.setContentView(view)
    // Setting active and then idling lets the view start before any frame is fed.
    vision.setProp(view, "active", true)
    looper.idle()
    // Called before any frame exists; its value is read only after the frame below has been
    // delivered.
    val capture = vision.call("captureSample")
    val product = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)
    Canvas(product).apply {
      drawColor(Color.rgb(200, 160, 60))
      // Dark 12-pixel stripes every 24 pixels over a light fill give the frame strong contrast and
      // detail.
      for (x in 0 until 480 step 24) drawRect(x.toFloat(), 0f, x + 12f, 360f, Paint().apply { color = Color.rgb(40, 30, 90) })
    }
    looper.idleFor(Duration.ofMillis(500))
    StandInCamera.frame(product, 90)
    looper.idle()
    host.events.filter { it.first == "onFrame" }.forEach { (name, body) ->
      println("  $name quality=${body["quality"]} embedding=${(body["embedding"] as List<*>).size} values")
    }
    val sample = capture.value as Map<*, *>
    show("ProductVision.captureSample()", "quality=${sample["quality"]} embedding=${(sample["embedding"] as List<*>).size} values thumbnail=${sample["thumbnailUri"]}")
    // The thumbnail comes back as a file URI; its path lets the line below show whether
    // clearImages removed the file.
    val thumbnail = File(android.net.Uri.parse(sample["thumbnailUri"] as String).path!!)
    show("ProductVision.clearImages([thumbnail])", "${vision.call("clearImages", listOf(sample["thumbnailUri"]))}; file still there: ${thumbnail.exists()}")
    vision.destroyView(view)

    // OwnerUpdater: created as the app starts, it schedules the reminder job.
    val updater = host.create(OwnerUpdaterModule())
    // single() throws unless creating the module left exactly one pending job.
    val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
    // 3_600_000 ms is one hour, so the interval prints in hours; UpdateRemindersTest expects 6.
    println("OwnerUpdater created -> job ${job.id} every ${job.intervalMillis / 3_600_000} h, persisted ${job.isPersisted}")
    show("OwnerUpdater.settings()", updater.call("settings"))
    show("OwnerUpdater.setUpdateReminders(false)", updater.call("setUpdateReminders", false))

    // PdfThumbnail: React Native creates it through its package; a two-page PDF made here.
    val pdf = File(app.cacheDir, "bill.pdf")
    // Two A6 pages, each with one filled rectangle, at y 300 on the first page and y 50 on the
    // second, so the two thumbnails differ.
    PDDocument().use { document ->
      for (page in 0 until 2) {
        document.addPage(PDPage(PDRectangle.A6))
        PDPageContentStream(document, document.getPage(page)).use { it.addRect(20f, 300f - page * 250f, 250f, 60f); it.fill() }
      }
      document.save(pdf)
    }
    // getModule builds the module only for its own name, which is why the spec's NAME is passed.
    val thumbnails = PdfThumbnailPackage().getModule(NativePdfThumbnailSpec.NAME, BridgeReactContext(app)) as NativePdfThumbnailSpec
    // Page 1.0 is the second page because generate counts from zero; 105 x 148 is the bitmap size
    // and 80 the JPEG quality.
    thumbnails.generate(pdf.path, 1.0, 105.0, 148.0, 80.0, promise("PdfThumbnail.generate(bill.pdf, page 1, 105 x 148, 80)"))
    thumbnails.generateAllPages("file://${pdf.path}", 105.0, 148.0, 80.0, promise("PdfThumbnail.generateAllPages(bill.pdf, 105 x 148, 80)"))
    // The document has two pages, so index 4 rejects with INVALID_PAGE.
    thumbnails.generate(pdf.path, 4.0, 105.0, 148.0, 80.0, promise("PdfThumbnail.generate(bill.pdf, page 4, 105 x 148, 80)"))
    host.destroy()
  }

  /**
   * PdfThumbnailModule resolves with one value, so the resolve callback prints its single
   * argument; reject is overridden to print the code and message.
   */
  private fun promise(call: String) = object : PromiseImpl({ show(call, "resolved ${it.single()}") }, null) {
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = show(call, "rejected $code: $message")
  }
}
