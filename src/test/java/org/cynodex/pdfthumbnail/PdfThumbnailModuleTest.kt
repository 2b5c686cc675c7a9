/*
 * Robolectric tests that obtain the module from PdfThumbnailPackage and check the thumbnails it
 * writes for a three-page PDF built with PDFBox. A reflective Promise proxy records every call
 * made on it, in order. The tests read that record straight after each module call returns, so
 * they expect the promise to be settled by then. Each thumbnail is decoded and sampled in the
 * middle of each third to tell which page it shows.
 */
package org.cynodex.pdfthumbnail

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.lang.reflect.Proxy
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PdfThumbnailModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val pkg = PdfThumbnailPackage()
  private val module = pkg.getModule(NativePdfThumbnailSpec.NAME, BridgeReactContext(app)) as NativePdfThumbnailSpec
  private val calls = mutableListOf<Pair<String, List<Any?>>>()
  /**
   * Every Promise method returns void, so the handler can return null for all of them.
   */
  private val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, m, a ->
    calls += m.name to a.toList(); null
  } as Promise

  // Three letter pages (612 x 792), each with a black band across a third: top, middle, bottom.
  private val pdf = File.createTempFile("three", ".pdf").apply {
    PDDocument().use { doc ->
      for (i in 0..2) {
        val page = PDPage().also(doc::addPage)
        // PDF y grows upward: page 0's band spans y 528 to 792 (the top third), page 1's spans 264
        // to 528 and page 2's spans 0 to 264.
        PDPageContentStream(doc, page).use { it.addRect(0f, 528f - 264f * i, 612f, 264f); it.fill() }
      }
      doc.save(this)
    }
  }

  private fun resolved(): Any? {
    val (name, args) = calls.single()
    assertEquals("resolve", name)
    return args[0]
  }

  // The 200 x 260 JPEG is dark only in the band of the given page.
  private fun assertShows(page: Int, uri: String) {
    val bmp = BitmapFactory.decodeFile(Uri.parse(uri).path)
    assertEquals(200 to 260, bmp.width to bmp.height)
    // Rows 43, 130 and 217 sit in the middle of each third of 260; for page 1 the expected list is
    // false, true, false.
    assertEquals((0..2).map { it == page }, (0..2).map { Color.red(bmp.getPixel(100, 43 + 87 * it)) < 128 })
  }

  @Test fun generate() {
    assertTrue(pkg.reactModuleInfoProvider.getReactModuleInfos()[NativePdfThumbnailSpec.NAME]!!.isTurboModule)
    // Page 1.0 shows the middle band, so pages count from zero.
    module.generate(pdf.path, 1.0, 200.0, 260.0, 80.0, promise)
    val map = resolved() as ReadableMap
    assertEquals(200 to 260, map.getInt("width") to map.getInt("height"))
    assertShows(1, map.getString("uri")!!)
  }

  @Test fun generateAllPages() {
    // A file URI is accepted here, as well as the plain path used above.
    module.generateAllPages(Uri.fromFile(pdf).toString(), 200.0, 260.0, 80.0, promise)
    val pages = resolved() as ReadableArray
    assertEquals(3, pages.size())
    for (i in 0..2) assertShows(i, pages.getMap(i)!!.getString("uri")!!)
  }

  @Test fun rejects() {
    val none = File(app.cacheDir, "none.pdf").path
    module.generate(pdf.path, 5.0, 200.0, 260.0, 80.0, promise)
    module.generate(none, 0.0, 200.0, 260.0, 80.0, promise)
    module.generateAllPages(none, 200.0, 260.0, 80.0, promise)
    assertEquals(listOf("reject"), calls.map { it.first }.distinct())
    assertEquals(listOf("INVALID_PAGE", "GENERATE_FAILED", "GENERATE_FAILED"), calls.map { it.second[0] })
    assertTrue(calls.all { (it.second[1] as String).isNotBlank() })
  }
}
