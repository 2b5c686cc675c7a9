/*
 * Bridges the update-reminder settings to JavaScript through UpdateReminders, scheduling the job
 * when the module is created and again after each toggle.
 */
package expo.modules.ownerupdater

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OwnerUpdaterModule : Module() {
  /**
   * Every call rejects until the React context exists.
   */
  private fun context() = appContext.reactContext ?: throw IllegalStateException("App is not ready")

  override fun definition() = ModuleDefinition {
    Name("OwnerUpdater")

    // schedule keeps an existing job, so creating the module again does not restart its period.
    OnCreate { UpdateReminders.schedule(context()) }

    AsyncFunction("settings") { UpdateReminders.settings(context()) }

    // Turning reminders off cancels the job and clears the notice.
    AsyncFunction("setUpdateReminders") { enabled: Boolean ->
      val ctx = context()
      // commit() writes synchronously, so schedule and settings below see the new value; a failed
      // write rejects the call.
      check(UpdateReminders.prefs(ctx).edit().putBoolean("update_reminders", enabled).commit()) { "The setting was not saved." }
      UpdateReminders.schedule(ctx)
      UpdateReminders.settings(ctx)
    }
  }
}
