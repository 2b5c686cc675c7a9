// Stand-in for MediaPipe's image container (not served here).
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.io.Closeable

class MPImage internal constructor(val bitmap: Bitmap) : Closeable {
  override fun close() = bitmap.recycle()
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
  fun build() = MPImage(bitmap)
}
