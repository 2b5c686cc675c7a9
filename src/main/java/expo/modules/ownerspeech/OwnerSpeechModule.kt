/*
 * Wraps Android's SpeechRecognizer as an Expo module that runs one continuous listening session
 * and streams state changes, partial and final transcripts, confidence and input level to
 * JavaScript through the onSpeech event. Every exported function posts its work to the main-thread
 * handler, so the mutable fields are read and written on one thread. start validates input, builds
 * the recognizer and arms the session timers, then listen issues one request at a time and reposts
 * itself after each result. Each request is tagged with requestEpoch, and close or fallback bumps
 * it so late callbacks from a released recognizer are dropped.
 */
package expo.modules.ownerspeech

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OwnerSpeechModule : Module() {
  /**
   * All timers (restart, deadline, noText, readyTimeout) are posted and removed through this one
   * handler, which is what lets removeCallbacks cancel them.
   */
  private val main = Handler(Looper.getMainLooper())
  private var recognizer: SpeechRecognizer? = null
  private var request: Intent? = null
  /**
   * An empty string means no active session; close emits the stopped event only when this is
   * non-empty.
   */
  private var session = ""
  /**
   * Counts final transcripts in the session and is sent with every event; emptyResult uses turn ==
   * 0 to tell a first-turn failure from later silence.
   */
  private var turn = 0
  /**
   * True while the session should keep listening; listen, the ready timeout and every listener
   * callback check it, and close clears it.
   */
  private var desired = false
  /**
   * Consecutive empty results; a delivered transcript resets it, and the second empty result in a
   * row ends the session.
   */
  private var silenceErrors = 0
  // Bumped on every new listen/close so callbacks from older requests are ignored.
  private var requestEpoch = 0
  /**
   * Set once the current request reports a result or an error, so a duplicate callback or that
   * request's ready timeout is ignored afterwards.
   */
  private var finalDelivered = false
  private var currentLanguage = "ta-IN"
  private var currentOffline = false
  private var currentHints: List<String> = emptyList()
  /**
   * Limits fallback to one switch per start call.
   */
  private var usedFallback = false
  private var readyTimeout: Runnable? = null
  /**
   * Probe recognizers from capabilities that have not answered yet, kept so OnDestroy can destroy
   * any still pending.
   */
  private val supportRecognizers = mutableSetOf<SpeechRecognizer>()
  /**
   * restart reruns listen, deadline ends a session 1,800,000 ms (30 minutes) after start, and
   * noText fires after 15 seconds without any text.
   */
  private val restart = Runnable { listen() }
  private val deadline = Runnable { close("Voice paused after 30 minutes. Tap Start to continue.", "session-limit") }
  private val noText = Runnable { noTextReceived() }

  override fun definition() = ModuleDefinition {
    Name("OwnerSpeech")
    Events("onSpeech")
    // Posted to the main handler so the close runs in order with other recognizer work, tagged
    // with reason "background".
    OnActivityEntersBackground { main.post { close(null, "background") } }
    OnDestroy {
      main.post {
        close(null)
        // Each destroy is wrapped so one failing probe does not stop the rest from being released.
        supportRecognizers.toList().forEach { recognizer -> runCatching { recognizer.destroy() } }
        supportRecognizers.clear()
      }
    }
    AsyncFunction("requestPermissionsAsync") { promise: Promise ->
      Permissions.askForPermissionsWithPermissionsManager(appContext.permissions, promise, Manifest.permission.RECORD_AUDIO)
    }
    // Resolves a map with available, onDevice and language; language is "installed", "download" or
    // "unsupported" only when an offline check was asked for, otherwise "unknown".
    AsyncFunction("capabilities") { language: String, offline: Boolean, promise: Promise -> main.post {
      val recognizerAvailable = runCatching { SpeechRecognizer.isRecognitionAvailable(context()) }.getOrDefault(false)
      val onDeviceAvailable = runCatching { onDevice() }.getOrDefault(false)
      val base = mapOf("available" to recognizerAvailable, "onDevice" to onDeviceAvailable)
      // checkRecognitionSupport is only called on API 33 or later with an on-device engine, so
      // every other case answers "unknown" at once.
      if (!offline || !onDeviceAvailable || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        promise.resolve(base + ("language" to "unknown"))
        return@post
      }
      val probe = runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(context()) }.getOrElse {
        promise.resolve(base + ("language" to "unknown"))
        return@post
      }
      supportRecognizers += probe
      var answered = false
      // Resolves the promise only once, whichever of the timeout or the support callback comes first.
      fun answer(state: String) {
        if (answered) return
        answered = true
        supportRecognizers -= probe
        runCatching { probe.destroy() }
        promise.resolve(base + ("language" to state))
      }
      // If no support callback arrives within 1.5 seconds the promise resolves as "unknown"; the
      // answered flag turns any later callback into a no-op.
      main.postDelayed({ answer("unknown") }, 1500)
      runCatching {
        probe.checkRecognitionSupport(intent(language, true), ContextCompat.getMainExecutor(context()), object : RecognitionSupportCallback {
          override fun onSupportResult(result: RecognitionSupport) {
            val state = when {
              // Pending languages count as "download" just like supported ones; for a "ta-IN"
              // query, an installed list holding "ta_IN" gives "installed".
              matches(language, result.installedOnDeviceLanguages) -> "installed"
              matches(language, result.supportedOnDeviceLanguages) || matches(language, result.pendingOnDeviceLanguages) -> "download"
              else -> "unsupported"
            }
            answer(state)
          }
          override fun onError(error: Int) = answer("unknown")
        })
      }.onFailure { answer("unknown") }
    }}
    // Resolves as soon as the download is requested, without waiting for it to finish; the probe
    // is destroyed 5 seconds later.
    AsyncFunction("downloadLanguage") { language: String, promise: Promise -> main.post {
      runCatching {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !onDevice()) throw IllegalStateException("On-device language download is unavailable on this phone.")
        val probe = SpeechRecognizer.createOnDeviceSpeechRecognizer(context())
        probe.triggerModelDownload(intent(language, true))
        main.postDelayed({ probe.destroy() }, 5000)
      }.onSuccess { promise.resolve(null) }.onFailure { promise.reject("MODEL_UNAVAILABLE", it.message, it) }
    }}
    AsyncFunction("start") { sessionId: String, language: String, offline: Boolean, hints: List<String>, promise: Promise -> main.post {
      runCatching {
        // Session ids must be 1 to 160 characters and not blank, and only "ta-IN" and "en-IN" are
        // accepted.
        if (sessionId.isBlank() || sessionId.length > 160 || language !in listOf("ta-IN", "en-IN")) throw IllegalArgumentException("Invalid voice session")
        if (ContextCompat.checkSelfPermission(context(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
          throw IllegalStateException("Allow microphone permission to use Voice mode.")
        if (offline && !onDevice()) throw IllegalStateException("This phone has no on-device speech engine. Use Search or explicitly choose Phone speech.")
        // Ends any previous session before its fields are replaced; because session is still the
        // old id here, the stopped event names that old session.
        close(null)
        currentLanguage = language
        currentOffline = offline
        // Hints over 160 characters are dropped here; intent then keeps at most 100 of the rest.
        currentHints = hints.filter { it.length <= 160 }
        usedFallback = false
        // If this throws, session is still empty, so the failure path's close emits no stopped
        // event and only the promise is rejected.
        createRecognizer()
        session = sessionId; turn = 0; desired = true; silenceErrors = 0
        main.postDelayed(deadline, 30 * 60 * 1000L)
        main.postDelayed(noText, 15000)
        listen()
      }.onSuccess { promise.resolve(null) }.onFailure { close(it.message, "error"); promise.reject("SPEECH_UNAVAILABLE", it.message, it) }
    }}
    // A cancel naming another session id is ignored, so a stale cancel cannot stop a newer
    // session.
    AsyncFunction("cancel") { sessionId: String -> main.post { if (sessionId == session) close(null) }; Unit }
  }

  /**
   * Throws when the React context is gone; callers catch this through runCatching.
   */
  private fun context() = appContext.reactContext ?: throw IllegalStateException("App is not ready")
  /**
   * Always false below API 31, since isOnDeviceRecognitionAvailable needs that level.
   */
  private fun onDevice() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(context())
  private fun intent(language: String, offline: Boolean, hints: List<String> = emptyList()) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline)
    // Biasing strings are only sent on API 33 or later, capped at 100 entries.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && hints.isNotEmpty()) putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ArrayList(hints.take(100)))
  }
  /**
   * Underscores become hyphens and case is ignored, matching either the full tag or its base: for
   * "ta-IN", both "ta_IN" and "TA" match, while "ta-LK" does not.
   */
  private fun matches(language: String, values: List<String>) = values.any { it.replace('_', '-').equals(language, true) || it.replace('_', '-').equals(language.substringBefore('-'), true) }
  /**
   * Every event carries the session id, turn and onDevice; fields a caller does not pass go out as
   * null.
   */
  private fun event(state: String? = null, text: String? = null, isFinal: Boolean = false, message: String? = null, reason: String? = null, confidence: Float? = null, level: Float? = null) {
    sendEvent("onSpeech", mapOf(
      "sessionId" to session,
      "turn" to turn,
      "state" to state,
      "text" to text,
      "final" to isFinal,
      "message" to message,
      "reason" to reason,
      "confidence" to confidence,
      "level" to level,
      "onDevice" to currentOffline
    ))
  }
  private fun createRecognizer() {
    // The engine follows currentOffline, so after fallback clears it this builds the regular
    // recognizer.
    recognizer = if (currentOffline) SpeechRecognizer.createOnDeviceSpeechRecognizer(context()) else SpeechRecognizer.createSpeechRecognizer(context())
    request = intent(currentLanguage, currentOffline, currentHints)
  }
  // Switches once from the on-device engine to the regular phone speech service.
  private fun fallback(): Boolean {
    if (usedFallback) return false
    usedFallback = true
    // Bumping the epoch and removing restart keep the old listener and any queued listen away from
    // the recognizer about to be released.
    requestEpoch++
    clearReadyTimeout()
    main.removeCallbacks(restart)
    releaseRecognizer()
    currentOffline = false
    return runCatching {
      createRecognizer()
      // Re-arms the 15-second no-text timer so the new engine gets a full window; if
      // createRecognizer throws, this returns false and the caller closes.
      textReceived()
      event("preparing")
      main.postDelayed(restart, 250)
    }.isSuccess
  }

  private fun textReceived() {
    main.removeCallbacks(noText)
    main.postDelayed(noText, 15000)
  }

  private fun noTextReceived() {
    // Silence on the on-device engine tries the regular service first; otherwise the session ends
    // with an error message.
    if (currentOffline && fallback()) return
    close("உங்கள் குரல் text-ஆக வரவில்லை. Phone internet / microphone access சரிபார்த்து Start அழுத்துங்கள்.", "error")
  }

  private fun clearReadyTimeout() {
    readyTimeout?.let(main::removeCallbacks)
    readyTimeout = null
  }

  private fun emptyResult() {
    // Only a first-turn empty result triggers fallback; first silence later shows "waiting" and
    // retries in 500 ms, the second in a row closes.
    if (currentOffline && turn == 0 && fallback()) return
    if (++silenceErrors >= 2) close("No words received. Speak near the mic; check microphone access and the phone speech service, then tap Start.", "error")
    else { event("waiting"); main.postDelayed(restart, 500) }
  }
  private fun releaseRecognizer() {
    // The field is cleared before cancel and destroy, and each call is wrapped so a failing cancel
    // still lets destroy run.
    val old = recognizer; recognizer = null
    runCatching { old?.cancel() }; runCatching { old?.destroy() }
  }
  private fun close(message: String? = null, reason: String = "cancel") {
    // desired and the epoch change first so callbacks fired by the cancel are treated as stale.
    desired = false; requestEpoch++; main.removeCallbacks(restart); main.removeCallbacks(deadline); main.removeCallbacks(noText); clearReadyTimeout(); releaseRecognizer(); request = null
    // The semicolon ends the if, so session is always cleared, but only after the stopped event
    // has used it.
    if (session.isNotEmpty()) event("stopped", message = message, reason = reason); session = ""
  }
  private fun listen() {
    // Returns quietly when a queued restart fires after close or after a failed fallback.
    if (!desired || recognizer == null || request == null) return
    // The listener and the ready timeout both compare against this captured epoch.
    val epoch = ++requestEpoch
    finalDelivered = false
    val activeSession = session
    clearReadyTimeout()
    // If 12 seconds pass with no ready, speech, partial, result or error callback for this
    // request, it tries fallback, else closes.
    val timeout = Runnable {
      if (desired && session == activeSession && requestEpoch == epoch && !finalDelivered) {
        if (!fallback()) close("Microphone did not start. Check microphone access and the phone's speech service, then tap Start.", "error")
      }
    }
    readyTimeout = timeout
    main.postDelayed(timeout, 12000)
    recognizer?.setRecognitionListener(object : RecognitionListener {
      private fun current() = desired && session == activeSession && requestEpoch == epoch
      override fun onReadyForSpeech(params: Bundle?) { if (current()) { clearReadyTimeout(); event("listening") } }
      override fun onBeginningOfSpeech() { if (current()) { clearReadyTimeout(); event("listening") } }
      // Maps the RMS dB value to a 0..1 input level.
      override fun onRmsChanged(rmsdB: Float) { if (current() && rmsdB.isFinite()) { event(level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)) } }
      override fun onBufferReceived(buffer: ByteArray?) {}
      override fun onEndOfSpeech() { if (current()) { clearReadyTimeout(); event("processing") } }
      // Partials are cut to 1200 characters, re-arm the no-text timer and are dropped once this
      // request's final answer is in.
      override fun onPartialResults(results: Bundle?) { if (!current() || finalDelivered) return; val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf(String::isNotBlank) ?: return; clearReadyTimeout(); textReceived(); event(text = text.take(1200)) }
      private fun deliver(results: Bundle?): Boolean {
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        // A final transcript over 1200 characters ends the session instead of being cut; onResults
        // then sees desired false and stops.
        if (text.length > 1200) { close("Say fewer products at a time; nothing from that phrase was added.", "error"); return false }
        if (text.isBlank()) return false
        // Confidence is sent only when finite and between 0 and 1, otherwise null.
        val confidence = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.firstOrNull()?.takeIf { it.isFinite() && it in 0f..1f }
        // turn is raised before the event, so the first final transcript goes out as turn 1.
        turn++; silenceErrors = 0
        textReceived()
        event(text = text, isFinal = true, confidence = confidence)
        return true
      }
      override fun onResults(results: Bundle?) {
        if (!current() || finalDelivered) return
        clearReadyTimeout()
        finalDelivered = true
        val delivered = deliver(results)
        // deliver can close the session, in which case no restart may be scheduled.
        if (!desired) return
        // A delivered result restarts listening 200 ms later; an empty one goes through
        // emptyResult's retry or close.
        if (!delivered) emptyResult() else main.postDelayed(restart, 200)
      }
      override fun onEvent(eventType: Int, params: Bundle?) {}
      override fun onSegmentResults(segmentResults: Bundle) {}
      override fun onEndOfSegmentedSession() {}
      override fun onError(error: Int) {
        if (!current() || finalDelivered) return
        clearReadyTimeout()
        finalDelivered = true
        // No-match and speech timeout count as silence rather than failure.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) { emptyResult(); return }
        // Only these four errors on the on-device engine try the switch to the regular service.
        if (currentOffline && error in listOf(SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) && fallback()) return
        // Unlisted error codes end the session with a message that includes the numeric code.
        close(when (error) { SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Phone speech needs a working internet connection. Check it and tap Start."; SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "Download the selected speech language on this phone, then retry."; SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "This speech engine does not support the selected language."; SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission is needed. Allow it in app settings."; SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Another app is using speech recognition. Close it and retry."; SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "Phone speech is limiting requests. Pause briefly, then Resume."; else -> "Speech recognition stopped (code $error). Tap Resume to retry." }, "error")
      }
    })
    // The guard at the top makes request non-null here; if startListening throws, fallback is
    // tried before closing.
    try { recognizer?.startListening(request!!) } catch (_: Exception) { if (!fallback()) close("Check the phone's speech service and microphone.", "error") }
  }
}
