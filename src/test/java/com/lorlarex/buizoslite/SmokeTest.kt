package com.lorlarex.buizoslite

import android.os.Build
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
  @Test fun starts() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("pkg=" + activity.packageName + " abis=" + Build.SUPPORTED_ABIS.toList() + " vc=" + activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode)
    println("icon=" + activity.resources.getResourceName(expo.modules.ownerupdater.R.drawable.owner_update_notification))
    println("launch=" + activity.packageManager.getLaunchIntentForPackage(activity.packageName))
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
  }
}
