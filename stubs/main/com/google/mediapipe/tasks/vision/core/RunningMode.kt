// Stand-in for MediaPipe's running modes (not served here).
package com.google.mediapipe.tasks.vision.core

/**
 * MediaPipe also has VIDEO and LIVE_STREAM.
 */
enum class RunningMode { IMAGE }
