// Stand-in for MediaPipe's ImageEmbedder. Neither MediaPipe nor its model mobilenet_v3_small.tflite
// is served here, so the embedding is computed from the image's own pixels instead of a model: the
// red, green and blue means of 8 x 8 cells (192 values), L2-normalised when the options ask for it.
package com.google.mediapipe.tasks.vision.imageembedder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.io.Closeable
import kotlin.math.sqrt

class ImageEmbedder private constructor(private val options: ImageEmbedderOptions) : Closeable {
  fun embed(image: MPImage): ImageEmbedderResult {
    val cells = Bitmap.createScaledBitmap(image.bitmap, 8, 8, true)
    val values = FloatArray(8 * 8 * 3)
    for (index in 0 until 64) {
      val pixel = cells.getPixel(index % 8, index / 8)
      values[index * 3] = Color.red(pixel) / 255f
      values[index * 3 + 1] = Color.green(pixel) / 255f
      values[index * 3 + 2] = Color.blue(pixel) / 255f
    }
    if (cells !== image.bitmap) cells.recycle()
    val norm = sqrt(values.sumOf { (it * it).toDouble() }).toFloat()
    if (options.l2Normalize && norm > 0f) for (index in values.indices) values[index] /= norm
    return ImageEmbedderResult(EmbeddingResult(listOf(Embedding(values))))
  }

  override fun close() {}

  class ImageEmbedderOptions private constructor(val l2Normalize: Boolean) {
    class Builder {
      private var l2Normalize = false
      /**
       * These ignore their argument, while MediaPipe loads the model named in the base options,
       * runs in the given mode and, with quantize on, gives byte rather than float embeddings.
       */
      fun setBaseOptions(options: BaseOptions) = this
      fun setRunningMode(mode: RunningMode) = this
      fun setL2Normalize(value: Boolean) = apply { l2Normalize = value }
      fun setQuantize(value: Boolean) = this
      fun build() = ImageEmbedderOptions(l2Normalize)
    }

    companion object {
      @JvmStatic fun builder() = Builder()
    }
  }

  companion object {
    @JvmStatic fun createFromOptions(context: Context, options: ImageEmbedderOptions) = ImageEmbedder(options)
  }
}

class ImageEmbedderResult(private val result: EmbeddingResult) {
  fun embeddingResult() = result
}

class EmbeddingResult(private val embeddings: List<Embedding>) {
  fun embeddings() = embeddings
}

class Embedding(private val values: FloatArray) {
  fun floatEmbedding() = values
}
