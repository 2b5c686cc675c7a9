/*
 * Checks a remote release manifest for a newer build of this app and posts a quiet notification
 * that opens the app. schedule registers a persisted six-hour periodic job for the
 * UpdateReminderJob component, and check does one pass: it downloads the manifest, validates it
 * with release, and compares it with currentVersion. The state is shared through one
 * SharedPreferences file. The update_reminders flag and allowed gate every pass, and
 * announced_version records what has already been shown. The stopped flag is polled between steps
 * so a pass can be abandoned part way.
 */
package expo.modules.ownerupdater

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal object UpdateReminders {
  const val JOB_ID = 2019017
  const val NOTICE_ID = 2019018
  private const val CHANNEL = "buizos_app_updates"

  fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("owner.apk.update.v1", Context.MODE_PRIVATE)

  /**
   * Returns false when app notifications are off. On O and later it also returns false when the
   * channel's importance is NONE. A channel that does not exist yet returns null, which differs
   * from NONE, so it counts as allowed.
   */
  fun allowed(ctx: Context): Boolean {
    val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (!manager.areNotificationsEnabled()) return false
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
  }

  /**
   * Needs both Wi-Fi transport and an unmetered network. If there is no active network the
   * capabilities are null, which returns false.
   */
  fun wifi(ctx: Context): Boolean {
    val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
  }

  /**
   * Both toggles default to true, and both version values read 0 when nothing has been stored yet.
   */
  fun settings(ctx: Context): Map<String, Any> = mapOf(
    "automaticDownloads" to prefs(ctx).getBoolean("automatic_downloads", true),
    "remindersEnabled" to prefs(ctx).getBoolean("update_reminders", true),
    "notificationsAllowed" to allowed(ctx),
    "blockedAutomaticVersion" to prefs(ctx).getLong("blocked_automatic_version", 0),
    "announcedVersion" to prefs(ctx).getLong("announced_version", 0),
  )

  fun schedule(ctx: Context) {
    val scheduler = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    // Turning reminders off cancels the job and also removes any notice already showing.
    if (!prefs(ctx).getBoolean("update_reminders", true)) {
      scheduler.cancel(JOB_ID)
      clearNotice(ctx)
      return
    }
    // A pending job is left alone, so repeated calls neither duplicate the job nor restart its
    // period.
    if (scheduler.getPendingJob(JOB_ID) != null) return
    val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, UpdateReminderJob::class.java))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(6L * 60 * 60 * 1_000)
      .setPersisted(true)
      .build()
    // Throws IllegalStateException when the scheduler rejects the job.
    check(scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) { "Update reminders could not be scheduled. Reopen the app." }
  }

  fun clearNotice(ctx: Context) {
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTICE_ID)
  }

  fun currentVersion(ctx: Context): Long {
    val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    // From P onward longVersionCode includes the major part. Older releases only have the int
    // versionCode.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
  }

  // Reads a JSON number that must be a whole value within [min, max].
  private fun whole(json: JSONObject, key: String, min: Long, max: Long): Long {
    // The as? Number cast rejects strings such as "5", which getLong would otherwise coerce.
    val number = json.get(key) as? Number
    require(number != null)
    val value = json.getLong(key)
    // The double comparison rejects fractions. For 1.5, getLong gives 1, and 1.0 != 1.5, so
    // require throws.
    require(value in min..max && number.toDouble() == value.toDouble())
    return value
  }

  // Validates the release manifest; returns the newer version only when it fits this device.
  fun release(manifest: JSONObject, ctx: Context): Pair<Long, String>? {
    val pkg = ctx.packageName
    val qa = pkg == "com.example.buizoslite.qa"
    // Only these two package names pass. Only the qa one may use the localhost URLs below.
    require(pkg == "com.example.buizoslite" || qa)

    whole(manifest, "schemaVersion", 1, 1)
    require(manifest.getString("packageName") == pkg)
    val code = whole(manifest, "versionCode", 1, 2_100_000_000)
    val version = manifest.getString("version")
    // Accepts versions like "2.10.3", with one to three digits per part.
    require(version.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")))
    val minSdk = whole(manifest, "minSdk", 24, 100).toInt()
    val notes = manifest.getJSONArray("notes")
    require(notes.length() <= 8)
    for (i in 0 until notes.length()) {
      val note = notes.get(i)
      require(note is String && note.isNotBlank() && note.length <= 180)
    }

    val downloads = manifest.getJSONArray("downloads")
    // Requires one to four downloads. Any failed require throws IllegalArgumentException rather
    // than returning null.
    require(downloads.length() in 1..4)
    val seen = LinkedHashSet<String>()
    var compatible = false
    for (i in 0 until downloads.length()) {
      val item = downloads.getJSONObject(i)
      val url = item.getString("url")
      val target = Uri.parse(url)
      // Uri reports port -1 only when no port is written, so an explicit ":443" is rejected.
      val remote = target.scheme == "https" && target.host == "media.shopfront.example" && target.port == -1
      val local = qa && target.scheme == "http" && target.host == "localhost" && target.port == 3158
      val path = target.path ?: ""
      // seen.add returns false for a repeated URL, so duplicates fail here.
      require((remote || local) && target.userInfo == null && target.query == null && target.fragment == null && seen.add(url))
      require(path.matches(Regex("^/site/BuizOS-Lite-\\d+\\.\\d+\\.\\d+-build\\d+-(universal|arm64|qa)\\.apk$")))
      // Ties each file name to the manifest. For version 1.2.3 and code 45, the path must contain
      // "BuizOS-Lite-1.2.3-build45-".
      require(path.contains("BuizOS-Lite-${version}-build${code}-"))
      require(qa || !url.endsWith("-qa.apk"))
      // Size must lie between 1 KiB and 300 MiB.
      require(whole(item, "bytes", 1_024, 300L * 1024 * 1024) > 0)
      require(item.opt("sha256") is String && item.getString("sha256").matches(Regex("^[a-f0-9]{64}$")))
      val abis = item.getJSONArray("abis")
      require(abis.length() in 1..4)
      val choices = List(abis.length()) { abis.getString(it) }
      require(choices.toSet().size == choices.size && choices.all { it in listOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64") })
      // A file ending in -arm64.apk must list exactly arm64-v8a.
      require(!url.endsWith("-arm64.apk") || choices == listOf("arm64-v8a"))
      // Only the device's primary ABI is compared. If SUPPORTED_ABIS is empty, firstOrNull is null
      // and nothing matches.
      compatible = compatible || choices.contains(Build.SUPPORTED_ABIS.firstOrNull())
    }
    // Returns null for a valid manifest that does not apply. For example, if 44 is installed and
    // the manifest has 45 with a matching minSdk and ABI, it returns (45, version).
    return if (code > currentVersion(ctx) && minSdk <= Build.VERSION.SDK_INT && compatible) Pair(code, version) else null
  }

  fun check(ctx: Context, stopped: AtomicBoolean) {
    if (!prefs(ctx).getBoolean("update_reminders", true) || !allowed(ctx) || stopped.get()) return
    val qa = ctx.packageName == "com.example.buizoslite.qa"
    val url = URL(if (qa) "http://localhost:3158/site/buizos-lite-update.json" else "https://media.shopfront.example/site/buizos-lite-update.json")
    val connection = url.openConnection() as HttpURLConnection
    // Redirects are not followed, so a 3xx response is not 200 and ends the pass.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("Cache-Control", "no-cache")
    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK || stopped.get()) return
      val body = connection.inputStream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        // Reading stops early once stopped is set, and the check after the block then returns.
        while (!stopped.get()) {
          val read = input.read(buffer)
          if (read < 0) break
          // Throws once the body would exceed 64,000 bytes.
          require(output.size() + read <= 64_000)
          output.write(buffer, 0, read)
        }
        output.toByteArray()
      }
      if (stopped.get()) return
      val release = release(JSONObject(String(body, Charsets.UTF_8)), ctx)
      if (release == null) {
        // The notice stays when the announced version is still above the installed one. Otherwise,
        // such as after that update is installed, it is cleared.
        if (prefs(ctx).getLong("announced_version", 0) <= currentVersion(ctx)) clearNotice(ctx)
        return
      }
      // These checks are repeated because settings, permission or stop state may have changed
      // during the network wait.
      if (stopped.get() || !prefs(ctx).getBoolean("update_reminders", true) || !allowed(ctx)) return
      val (code, version) = release
      // The same version code is never announced twice.
      if (prefs(ctx).getLong("announced_version", 0) == code) return
      val pending = prefs(ctx).getString("pending", null)?.let { JSONObject(it) }
      // Nothing is posted when the stored pending entry already carries this versionCode.
      if (pending != null && pending.optLong("versionCode") == code) return
      val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
      launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      // UPDATE_CURRENT reuses the PendingIntent under request code NOTICE_ID and replaces its
      // intent data.
      val open = PendingIntent.getActivity(ctx, NOTICE_ID, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Recreating an existing channel does not override an importance the user has changed.
        val channel = NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_LOW)
        channel.description = "New BuizOS Lite versions. No sound or interruption while billing."
        manager.createNotificationChannel(channel)
      }
      val notice = NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.owner_update_notification)
        .setContentTitle("BuizOS Lite update available")
        .setContentText("New version $version. Open the app to update.")
        .setContentIntent(open)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()
      manager.notify(NOTICE_ID, notice)
      // commit writes synchronously, and check throws if the write fails. The notice has already
      // been posted by then, so a later pass may post it again.
      check(prefs(ctx).edit().putLong("announced_version", code).commit())
    } finally {
      // Runs on every exit, including early returns and exceptions thrown while parsing or
      // validating.
      connection.disconnect()
    }
  }
}
