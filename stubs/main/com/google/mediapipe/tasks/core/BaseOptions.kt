// Stand-in for MediaPipe's task options (not served here).
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String) {
  class Builder {
    private var modelAssetPath = ""
    fun setModelAssetPath(path: String) = apply { modelAssetPath = path }
    fun build() = BaseOptions(modelAssetPath)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}
