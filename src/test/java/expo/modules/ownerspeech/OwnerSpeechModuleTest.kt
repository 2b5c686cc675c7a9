/*
 * Exercises OwnerSpeechModule against Robolectric's speech recognizer shadow, driving the
 * recognizer callbacks by hand and checking the onSpeech events the host records. Every call is
 * followed by a main-looper idle, because the module's work and timers advance only when the test
 * idles. idle(ms) also moves the clock so that timeouts fire. begin grants the microphone
 * permission and starts a ta-IN session with one hint. stopped reads the state, reason and message
 * of the last event.
 */
package expo.modules.ownerspeech

import android.Manifest.permission.RECORD_AUDIO
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.SpeechRecognizer.RESULTS_RECOGNITION
import expo.modules.kotlin.ExpoHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class OwnerSpeechModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app, null)
  private val module = host.create(OwnerSpeechModule())

  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  private fun call(name: String, vararg args: Any?) = module.call(name, *args).also { idle() }
  /**
   * Looked up on each use rather than kept, so it always reaches the newest recognizer the module
   * created.
   */
  private fun rec() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
  private fun speech() = host.events.filter { it.first == "onSpeech" }.map { it.second }
  private fun said(text: String) = Bundle().apply { putStringArrayList(RESULTS_RECOGNITION, arrayListOf(text)) }
  private fun begin(id: String = "s1", offline: Boolean = false): Any? {
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    return call("start", id, "ta-IN", offline, listOf("rice")).value
  }
  private fun stopped() = speech().last().let { Triple(it["state"], it["reason"], it["message"]) }

  @Test fun permissions() {
    assertEquals(mapOf("status" to "denied", "granted" to false), call("requestPermissionsAsync").value)
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    assertEquals(mapOf("status" to "granted", "granted" to true), call("requestPermissionsAsync").value)
  }

  private fun language(answer: (ShadowSpeechRecognizer) -> Unit): Any? {
    // A capabilities request for on-device ta-IN stays pending until the recognizer answers or the
    // wait runs out; answer supplies that reply.
    val promise = call("capabilities", "ta-IN", true)
    answer(rec())
    idle()
    return (promise.value as Map<*, *>)["language"]
  }
  private fun support(vararg list: String, installed: Boolean = false) = RecognitionSupport.Builder().apply {
    if (installed) setInstalledOnDeviceLanguages(list.toList()) else setSupportedOnDeviceLanguages(list.toList())
  }.build()

  @Test fun capabilities() {
    assertEquals(mapOf("available" to false, "onDevice" to true, "language" to "unknown"), call("capabilities", "ta-IN", false).value)
    // The installed list uses ta_IN with an underscore, and it still matches ta-IN.
    assertEquals("installed", language { it.triggerSupportResult(support("ta_IN", installed = true)) })
  }

  @Test fun capabilityStates() {
    // A bare ta in the supported list gives download and en-US alone gives unsupported. A support
    // error and no answer within 1500 ms both give unknown.
    assertEquals("download", language { it.triggerSupportResult(support("ta")) })
    assertEquals("unsupported", language { it.triggerSupportResult(support("en-US")) })
    assertEquals("unknown", language { it.triggerSupportError(SpeechRecognizer.ERROR_SERVER) })
    assertEquals("unknown", language { idle(1500) })
  }

  @Test fun downloadLanguage() {
    val done = call("downloadLanguage", "en-IN")
    // The model download is requested for the given language, and the promise settles without an
    // error code.
    assertEquals("en-IN", rec().latestModelDownloadIntent?.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    assertTrue(done.isSettled); assertNull(done.code)
    // With on-device recognition reported as unavailable, the download rejects.
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    assertEquals("MODEL_UNAVAILABLE", call("downloadLanguage", "en-IN").code)
  }

  @Test fun listens() {
    // start resolves with no value.
    assertNull(begin())
    val r = rec()
    r.triggerOnReadyForSpeech(Bundle())
    r.triggerOnPartialResults(said("one"))
    r.triggerOnRmsChanged(4f)
    r.triggerOnEndOfSpeech()
    r.triggerOnResults(said("one kilo").apply { putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f)) })
    // Each row is state, text, turn, confidence and level. Partials leave turn at 0 and the final
    // result makes it 1. An RMS of 4 arrives as level 0.5 with no change of state.
    assertEquals(listOf(
      listOf("listening", null, 0, null, null),
      listOf(null, "one", 0, null, null),
      listOf(null, null, 0, null, 0.5f),
      listOf("processing", null, 0, null, null),
      listOf(null, "one kilo", 1, 0.9f, null)
    ), speech().map { listOf(it["state"], it["text"], it["turn"], it["confidence"], it["level"]) })
    assertTrue(speech().all { it["sessionId"] == "s1" && it["onDevice"] == false })
    assertEquals(true, speech().last()["final"])
  }

  @Test fun sessionEndings() {
    begin()
    // The first no-match only puts the session back to waiting; a second one 500 ms later ends it
    // with the message below.
    rec().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    assertEquals("waiting", speech().last()["state"])
    idle(500)
    rec().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    assertEquals(Triple("stopped", "error", "No words received. Speak near the mic; check microphone access and the phone speech service, then tap Start."), stopped())

    begin("s2")
    // 1201 characters is more than the module accepts: the session stops with an error and no text
    // is ever emitted.
    rec().triggerOnResults(said("x".repeat(1201)))
    assertEquals("stopped" to "error", stopped().run { first to second })
    assertTrue(speech().none { it["text"] != null })
  }

  @Test fun fallsBackToPhoneEngine() {
    begin(offline = true)
    // offline true asks the recognizer to prefer offline recognition.
    assertEquals(true, rec().lastRecognizerIntent?.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
    rec().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
    // After the language-unavailable error and 250 ms, the module starts again on the phone
    // engine, so the events show preparing and listening with onDevice false. The same error on
    // the phone engine then ends the session.
    idle(250)
    rec().triggerOnReadyForSpeech(Bundle())
    assertEquals(listOf("preparing" to false, "listening" to false), speech().map { it["state"] to it["onDevice"] })
    rec().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
    assertEquals(Triple("stopped", "error", "Download the selected speech language on this phone, then retry."), stopped())
  }

  @Test fun timers() {
    begin(offline = true)
    // 12 s with no ready signal from the on-device recognizer also moves the session to the phone
    // engine.
    idle(12000)
    assertEquals("preparing" to false, speech().last().let { it["state"] to it["onDevice"] })
    idle(250)
    rec().triggerOnReadyForSpeech(Bundle())
    // 15 s without speech after ready stops the session with a message about phone internet.
    idle(15000)
    assertTrue(stopped().run { second == "error" && "Phone internet" in third as String })

    begin("s2")
    // A partial result every 14 s keeps the session from timing out. After 128 rounds the clock is
    // at 1792 s, and the 129th round carries it to 1806 s, past 30 minutes, so the session ends
    // with session-limit.
    repeat(129) { rec().triggerOnPartialResults(said("a")); idle(14000) }
    assertEquals(Triple("stopped", "session-limit", "Voice paused after 30 minutes. Tap Start to continue."), stopped())
  }

  @Test fun startRejects() {
    // Rejected without the microphone permission, then for a blank session id, then for hi-IN;
    // none of these emits an event.
    assertEquals("SPEECH_UNAVAILABLE", call("start", "s1", "ta-IN", false, listOf<String>()).code)
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    assertEquals("SPEECH_UNAVAILABLE", call("start", " ", "ta-IN", false, listOf<String>()).code)
    assertEquals("SPEECH_UNAVAILABLE", call("start", "s1", "hi-IN", false, listOf<String>()).code)
    assertTrue(speech().isEmpty())
  }

  @Test fun cancel() {
    begin()
    // A cancel for another session id is ignored.
    call("cancel", "other")
    assertTrue(speech().isEmpty())
    call("cancel", "s1")
    assertEquals(listOf("s1", "stopped", "cancel"), speech().last().let { listOf(it["sessionId"], it["state"], it["reason"]) })
  }

  @Test fun background() {
    begin()
    // Going to the background stops the session with reason background.
    host.enterBackground()
    idle()
    assertEquals("stopped" to "background", speech().last().let { it["state"] to it["reason"] })
  }
}
