/*
 * Shows a back-camera preview inside an Expo view and runs a throttled analysis on each camera
 * frame. The analysis crops and scales the frame, checks its brightness and sharpness, and
 * computes an image embedding only when the frame passes. Every processed frame goes to JS through
 * onFrame, and capture() parks a promise that the next passing frame resolves with a saved JPEG
 * thumbnail, or that a 5-second timer rejects. A generation counter changes whenever the active
 * state changes, and every async callback compares its saved token to it so that work begun under
 * an earlier activation is dropped. Camera setup and events run on the main thread, frame analysis
 * on one background thread.
 */
package expo.modules.productvision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.SystemClock
import android.util.Size
import android.widget.LinearLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imageembedder.ImageEmbedder
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.viewevent.ViewEventCallback
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min

class ProductCameraView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext) {

    /**
     * Receives one payload per processed frame, holding embedding, inferenceMs and quality, even
     * when quality is not "ok".
     */
    val onFrame: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    val onError: ViewEventCallback<Map<String, Any>> by EventDispatcher()
    override val shouldUseAndroidLayout = true

    private val previewView = PreviewView(context).apply {
        scaleType = PreviewView.ScaleType.FILL_CENTER
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    private val executor = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var analysis: ImageAnalysis? = null
    private var boundCamera: Camera? = null
    private var cameraObserver: Observer<CameraState>? = null
    @Volatile private var active = false
    @Volatile private var disposed = false
    /**
     * Increments only when active actually changes. Example: true sets 1 and a start captures
     * token 1; false sets 2; true sets 3, so the first start's callbacks see 1 != 3 and do
     * nothing.
     */
    @Volatile private var generation = 0L
    /**
     * Only read and written inside analyze, which the single-thread executor serializes.
     */
    private var lastFrameAt = 0L
    /**
     * Reset by each startCamera so that analysis failures raise at most one onError per camera
     * start.
     */
    private var errorReported = false
    private var embedder: ImageEmbedder? = null
    /**
     * Holds at most one capture promise; every read or write goes through synchronized(this).
     */
    @Volatile private var pending: Promise? = null

    init {
        addView(
            previewView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        )
        // A weak reference lets the module reach this view without keeping it alive after it is
        // removed.
        ProductVisionModule.currentView = WeakReference(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Child coordinates are relative to this view, so the preview fills it from (0, 0).
        previewView.layout(0, 0, right - left, bottom - top)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts a camera that setCameraActive enabled before the view was attached.
        if (active) startCamera()
    }

    fun setCameraActive(value: Boolean) {
        if (active != value) generation += 1
        active = value
        keepScreenOn = value
        // Stopping does not depend on attachment, so deactivating a detached view still releases
        // the camera.
        if (value && isAttachedToWindow) startCamera() else if (!value) stopCamera()
    }

    private fun stopCamera() {
        // The observer must be removed while boundCamera is still set, because removal goes
        // through its cameraState.
        cameraObserver?.let { observer ->
            boundCamera?.cameraInfo?.cameraState?.removeObserver(observer)
        }
        cameraObserver = null
        boundCamera = null
        preview?.let { provider?.unbind(it) }
        analysis?.let { provider?.unbind(it) }
        preview = null
        analysis = null
        // Rejects a waiting capture so its caller is not left until the 5-second timeout.
        synchronized(this) {
            pending?.reject("CANCELLED", "Camera was closed", null)
            pending = null
        }
    }

    private fun startCamera() {
        if (disposed || preview != null) return
        val token = generation
        errorReported = false
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // The provider future completes later on the main executor, by which time the view may
            // have been deactivated, disposed or restarted.
            if (disposed || !active || generation != token) return@addListener
            if (preview != null) return@addListener
            try {
                // bindToLifecycle needs a LifecycleOwner; an activity that is not one ends in the
                // catch and is reported.
                val owner = appContext.currentActivity as? LifecycleOwner
                    ?: throw IllegalStateException("Activity lifecycle is unavailable")
                val cameraProvider = future.get()
                provider = cameraProvider
                val nextPreview = Preview.Builder().build()
                nextPreview.setSurfaceProvider(previewView.surfaceProvider)
                preview = nextPreview
                val nextAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(480, 360))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                // A single-thread executor means analyze never runs twice at once.
                nextAnalysis.setAnalyzer(executor, ::analyze)
                analysis = nextAnalysis
                boundCamera = cameraProvider.bindToLifecycle(
                    owner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    nextPreview,
                    nextAnalysis
                )
                // Camera state errors after binding reach onError through report, tagged with this
                // start's token.
                val observer = Observer<CameraState> { state ->
                    state.error?.let {
                        report(
                            "Camera error ${it.code}: ${it.cause?.message ?: "Close the scanner and retry"}",
                            token
                        )
                    }
                }
                boundCamera!!.cameraInfo.cameraState.observe(owner, observer)
                cameraObserver = observer
                ProductVisionModule.currentView = WeakReference(this)
            } catch (error: Exception) {
                // Any setup failure is reported once; report discards it if the generation has
                // since moved on.
                report(error.message ?: "Unable to open camera", token)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun capture(promise: Promise) {
        synchronized(this) {
            if (!active || disposed) {
                promise.reject("NO_CAMERA", "Camera is not active", null)
                return
            }
            if (pending != null) {
                promise.reject("BUSY", "A sample is already being captured", null)
                return
            }
            pending = promise
        }
        // The timer runs on the main thread; the identity check leaves alone a newer capture that
        // replaced this promise.
        postDelayed(
            {
                synchronized(this) {
                    if (pending === promise) {
                        pending = null
                        promise.reject("QUALITY", "Move into good light and hold the product steady, then retry", null)
                    }
                }
            },
            5_000
        )
    }

    private fun analyze(image: ImageProxy) {
        val token = generation
        val owned = mutableSetOf<Bitmap>()
        try {
            val now = SystemClock.elapsedRealtime()
            // Frames within 400 ms of the last processed one are skipped; the finally block still
            // closes them so CameraX keeps delivering.
            if (!active || disposed || now - lastFrameAt < 400) return
            lastFrameAt = now
            val started = SystemClock.elapsedRealtime()
            val frame = image.toBitmap().also { owned.add(it) }
            // Centered square crop covering 80% of the shorter side
            val side = (min(frame.width, frame.height) * 0.80f).toInt()
            val x = (frame.width - side) / 2
            val y = (frame.height - side) / 2
            val cropped = Bitmap.createBitmap(frame, x, y, side, side).also { owned.add(it) }
            val square = Bitmap.createScaledBitmap(cropped, 224, 224, true).also { owned.add(it) }
            // Rotating after scaling works on a 224 square, and any multiple of 90 degrees keeps
            // it 224x224, which the fixed indexing below depends on.
            val matrix = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
            val prepared = Bitmap.createBitmap(square, 0, 0, square.width, square.height, matrix, true)
                .also { owned.add(it) }
            // Frees the intermediate bitmaps early; prepared stays alive until the finally block.
            owned.filter { it !== prepared }.forEach {
                if (!it.isRecycled) it.recycle()
            }
            val pixels = IntArray(224 * 224)
            prepared.getPixels(pixels, 0, 224, 0, 0, 224, 224)
            // Luminance with weights 0.299, 0.587 and 0.114, scaled to 0..1.
            val gray = FloatArray(pixels.size) { index ->
                val pixel = pixels[index]
                (Color.red(pixel) * 0.299f + Color.green(pixel) * 0.587f + Color.blue(pixel) * 0.114f) / 255f
            }
            val avg = gray.average()
            // Mean absolute Laplacian over interior pixels as a sharpness measure
            var laplacian = 0.0
            // Skips the one-pixel border so every pixel has four neighbours, which leaves 222x222
            // pixels.
            for (yy in 1 until 223) {
                for (xx in 1 until 223) {
                    val center = yy * 224 + xx
                    laplacian += abs(4 * gray[center] - gray[center - 1] - gray[center + 1] -
                        gray[center - 224] - gray[center + 224])
                }
            }
            laplacian /= (222 * 222)
            // Checks run in order, so a frame with mean 0.05 is "dark" however sharp it is.
            val quality = when {
                avg < 0.10 -> "dark"
                avg > 0.96 -> "bright"
                laplacian < 0.0015 -> "blur"
                else -> "ok"
            }
            val embedding = if (quality == "ok") {
                // Created lazily on the analysis thread for the first passing frame, then reused
                // until dispose closes it on the same thread.
                if (embedder == null) {
                    embedder = ImageEmbedder.createFromOptions(
                        context,
                        ImageEmbedder.ImageEmbedderOptions.builder()
                            .setBaseOptions(BaseOptions.builder().setModelAssetPath("mobilenet_v3_small.tflite").build())
                            .setRunningMode(RunningMode.IMAGE)
                            .setL2Normalize(true)
                            .setQuantize(false)
                            .build()
                    )
                }
                val mpImage = BitmapImageBuilder(prepared.copy(Bitmap.Config.ARGB_8888, false)).build()
                try {
                    // Takes the first embedding's float vector, which the options L2-normalize.
                    embedder!!.embed(mpImage).embeddingResult().embeddings()
                        .first()
                        .floatEmbedding()
                        .toList()
                } finally {
                    mpImage.close()
                }
            } else {
                emptyList()
            }
            // inferenceMs covers cropping, quality checks and embedding, measured from just after
            // the throttle check.
            val payload = hashMapOf<String, Any>(
                "embedding" to embedding,
                "inferenceMs" to (SystemClock.elapsedRealtime() - started).toDouble(),
                "quality" to quality
            )
            if (quality == "ok") {
                synchronized(this) {
                    if (active && !disposed && generation == token) {
                        // This return leaves only the synchronized block, so onFrame is still
                        // posted when no capture is waiting.
                        val promise = pending ?: return@synchronized
                        val directory = File(context.noBackupFilesDir, "product-samples").apply { mkdirs() }
                        val file = File(directory, "${UUID.randomUUID()}.jpg")
                        // The JPEG goes under noBackupFilesDir/product-samples with a random UUID
                        // name; only the capture promise gets its thumbnailUri.
                        FileOutputStream(file).use { prepared.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                        promise.resolve(payload + ("thumbnailUri" to Uri.fromFile(file).toString()))
                        pending = null
                    }
                }
            }
            // Posted to the main thread, and dropped if the activation changed while the frame was
            // processed.
            post { if (active && !disposed && generation == token) onFrame(payload) }
        } catch (error: Exception) {
            // A failure rejects a waiting capture with INFERENCE; onError is raised only when a
            // capture was waiting, and only once per camera start.
            val hadPending = synchronized(this) {
                if (active && !disposed && generation == token) {
                    pending?.reject("INFERENCE", error.message, error)
                    pending = null
                    true
                } else {
                    false
                }
            }
            if (hadPending && !errorReported) {
                errorReported = true
                report(error.message ?: "Local AI failed", token)
            }
        } finally {
            // Also recycles prepared, after the promise and the payload are built; closing the
            // image frees CameraX to deliver the next frame.
            owned.forEach { if (!it.isRecycled) it.recycle() }
            image.close()
        }
    }

    private fun report(message: String, token: Long) {
        // Events are posted to the main thread and dropped unless the view is still active,
        // undisposed and on the same generation.
        post {
            if (active && !disposed && generation == token) {
                onError(mapOf("message" to message))
            }
        }
    }

    /**
     * Can be called more than once; disposed is set first so pending listeners and analyses stop
     * before the camera is unbound.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        active = false
        stopCamera()
        // Clears the shared reference only when it still points at this view, so a newer view
        // keeps its registration.
        if (ProductVisionModule.currentView.get() === this) {
            ProductVisionModule.currentView.clear()
        }
        // Closing the embedder on the executor queues it behind any running analysis, and shutdown
        // still lets that queued task run.
        executor.execute {
            embedder?.close()
            embedder = null
        }
        executor.shutdown()
    }
}
