/*
 * Boots the app under Robolectric through its launcher intent. It then checks that every native
 * module is registered in the expected order and that the expected notification channels exist.
 */
package com.mitavex

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app in its host, as the README's start command does. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsWithEveryModuleAndChannel() {
    launchMain(app.packageManager.getLaunchIntentForPackage(app.packageName))
    val modules = reactContext().nativeModules.map { it.getName() }
    val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
    println("Native modules: ${modules.joinToString()}")
    println("Notification channels: ${channels.joinToString()}")
    // A list comparison, so registration order matters as well as membership.
    assertEquals(
      listOf(
        "MitavexTcpModule", "MitavexShareIntake", "MitavexDefaultMailer", "MitavexNotificationActionEmitter",
        "MitavexNotificationRuleBridge", "MitavexOAuth", "MitavexPlaceholderQueue", "MitavexWearBridge",
      ),
      modules,
    )
    // Channels are compared as a set, because their order is not asserted.
    assertEquals(
      setOf("new-mail-v3-quiet", "new-mail-v4-standard", "new-mail-v3-urgent", "open-tracking-v1"),
      channels.toSet(),
    )
  }
}
