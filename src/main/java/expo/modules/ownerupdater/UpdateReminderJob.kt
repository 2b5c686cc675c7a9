/*
 * Runs one UpdateReminders.check per job start on its own thread and calls jobFinished when it
 * ends, which is why onStartJob returns true.
 */
package expo.modules.ownerupdater

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** The periodic job that UpdateReminders.schedule names: one update check per run, off the main thread. */
class UpdateReminderJob : JobService() {
  @Volatile private var stopped = AtomicBoolean()

  override fun onStartJob(params: JobParameters?): Boolean {
    // Each run gets a new flag, which onStopJob sets to ask that run's check to stop.
    val flag = AtomicBoolean().also { stopped = it }
    thread(name = "update-reminders") {
      // A failed check waits for the next period.
      runCatching { UpdateReminders.check(applicationContext, flag) }
      jobFinished(params, false)
    }
    return true
  }

  override fun onStopJob(params: JobParameters?): Boolean {
    stopped.set(true)
    return false
  }
}
