/*
 * Tests the update reminder flow against a local HTTP server that serves the manifest. Creating
 * OwnerUpdaterModule schedules the job, and a job run or a direct UpdateReminders.check fetches
 * the manifest and then posts or clears the notice. The settings toggle cancels both the job and
 * the notice. status and body set what the server thread answers. manifest builds a valid manifest
 * for this app, which each invalid case alters, and runJob runs one job and waits for it to report
 * finished.
 */
package expo.modules.ownerupdater

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.os.Build
import com.lorlarex.buizoslite.MainActivity
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.ExpoHost
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateRemindersTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
  private val jobs get() = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs
  private val apk = "http://localhost:3158/site/BuizOS-Lite-1.2.0-build2-universal.apk"
  private lateinit var server: HttpServer
  /**
   * Volatile because the server answers on its own thread.
   */
  @Volatile private var status = 200
  @Volatile private var body = ""

  @Before fun serve() {
    // Bound to the fixed port that the download URL and the redirect also name.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 3158), 0)
    server.createContext("/site/buizos-lite-update.json") { ex ->
      // A 302 points at a valid manifest, so a followed redirect would post a notice.
      val moved = status == 302 && ex.requestURI.query == null
      if (moved) ex.responseHeaders.add("Location", "http://localhost:3158/site/buizos-lite-update.json?to")
      val bytes = body.toByteArray()
      ex.sendResponseHeaders(if (moved) 302 else 200, bytes.size.toLong())
      ex.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  @After fun stop() = server.stop(0)

  /**
   * versionCode 2 and version 1.2.0 match the 1.2.0 and build2 in the download file name; download
   * edits the single download entry.
   */
  private fun manifest(download: JSONObject.() -> Unit = {}) = JSONObject()
    .put("schemaVersion", 1).put("packageName", app.packageName).put("versionCode", 2)
    .put("version", "1.2.0").put("minSdk", 24).put("notes", JSONArray().put("Faster billing"))
    .put("downloads", JSONArray().put(JSONObject().put("url", apk).put("bytes", 2048)
      .put("sha256", "0f".repeat(32)).put("abis", JSONArray().put(Build.SUPPORTED_ABIS.first())).apply(download)))

  private fun answer(s: Int, b: Any) { status = s; body = b.toString() }

  private fun host() = ExpoHost(app, Robolectric.buildActivity(MainActivity::class.java).setup().get())

  private fun runJob() {
    val job = Robolectric.buildService(UpdateReminderJob::class.java).create().get()
    // onStartJob returns true, so completion is reported later through jobFinished, and the loop
    // polls for up to 15 s for it.
    assertTrue(job.onStartJob(null))
    val until = System.currentTimeMillis() + 15_000
    while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < until) Thread.sleep(20)
    assertTrue(shadowOf(job).getIsJobFinished())
  }

  @Test fun creatingSchedulesJob() {
    host().create(OwnerUpdaterModule())
    val job = jobs.single()
    // Six hours in milliseconds.
    assertEquals(6 * 3_600_000L, job.intervalMillis)
    assertTrue(job.isPersisted)
    assertEquals(UpdateReminderJob::class.java.name, job.service.className)
  }

  @Test fun jobAnnouncesNewerVersion() {
    answer(200, manifest())
    runJob()
    val notice = shadowOf(notices.single())
    assertEquals("BuizOS Lite update available", "${notice.contentTitle}")
    assertEquals("New version 1.2.0. Open the app to update.", "${notice.contentText}")
    val open = shadowOf(notices.single().contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, open.component!!.className)
    // The announced version is saved, so the next run keeps the same notice instead of posting a
    // new one.
    assertEquals(2L, UpdateReminders.prefs(app).getLong("announced_version", 0))

    val first = notices.single()
    runJob()
    assertSame(first, notices.single())

    // Once version 2 is installed, the manifest is no longer newer and the notice goes.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
    runJob()
    assertTrue(notices.isEmpty())
  }

  @Test fun turningOffCancelsJobAndNotice() {
    val module = host().create(OwnerUpdaterModule())
    answer(200, manifest())
    // Posts a notice directly, without a job, so that turning reminders off has a notice to clear.
    UpdateReminders.check(app, AtomicBoolean())
    assertEquals(1, notices.size)
    val off = module.call("setUpdateReminders", false).value
    assertTrue(jobs.isEmpty())
    assertTrue(notices.isEmpty())
    // announcedVersion stays 2 after the notice is cleared, and blockedAutomaticVersion is 0.
    val expected = mapOf("automaticDownloads" to true, "remindersEnabled" to false,
      "notificationsAllowed" to true, "blockedAutomaticVersion" to 0L, "announcedVersion" to 2L)
    assertEquals(expected, off)
    assertEquals(expected, module.call("settings").value)
  }

  @Test fun invalidManifestsPostNothing() {
    // An ABI other than the device's first one.
    val other = listOf("arm64-v8a", "x86_64").first { it != Build.SUPPORTED_ABIS.first() }
    val cases = listOf(
      200 to manifest().put("packageName", "com.example.buizoslite"),
      200 to manifest().put("versionCode", 2.5),
      200 to manifest().put("versionCode", "2"),
      200 to manifest { put("url", apk.replace("localhost", "127.0.0.1")) },
      200 to manifest { put("url", "$apk?x=1") },
      200 to manifest { put("url", apk.replace("1.2.0", "1.2.1")) },
      200 to manifest { put("url", apk.replace("build2", "build3")) },
      200 to manifest { put("sha256", "0F".repeat(32)) },
      200 to manifest { put("abis", JSONArray().put(other)) },
      200 to "${manifest()}${" ".repeat(64_000)}",
      302 to manifest(),
    )
    for ((i, case) in cases.withIndex()) {
      answer(case.first, case.second)
      // A case may throw or return, but either way no notice may be posted.
      runCatching { UpdateReminders.check(app, AtomicBoolean()) }
      assertTrue("case $i", notices.isEmpty())
    }
    // The valid manifest afterwards posts one notice, so the empty results above come from
    // rejection and not from a broken server.
    answer(200, manifest())
    UpdateReminders.check(app, AtomicBoolean())
    assertEquals(1, notices.size)
  }
}
