/*
 * Hosts the React Native "Mitavex" component and adjusts launch intents before JS sees them. On
 * create and on each new intent, the share capture runs first and may rewrite the intent in place
 * into a VIEW deep link, and then a notification tap is checked. For a tap, the mail is marked as
 * engaged, its notification is cleared, and a flat string map is forwarded through
 * MitavexNotificationActionEmitter.
 */
package com.mitavex

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowCompat

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "Mitavex"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled,
      )

  override fun onCreate(savedInstanceState: Bundle?) {
    // The saved bundle is not passed up, so the superclass restores no saved state when the
    // activity is recreated.
    super.onCreate(null)
    // Content is laid out inside the system bars, not under them.
    WindowCompat.setDecorFitsSystemWindows(window, true)
    captureShareIfPresent(intent)
    captureNotificationTapIfPresent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    // The captures run before super so that the rewritten share intent is the one handed on to
    // React; setIntent afterwards makes later getIntent calls return it too.
    captureShareIfPresent(intent)
    captureNotificationTapIfPresent(intent)
    super.onNewIntent(intent)
    setIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    WindowCompat.setDecorFitsSystemWindows(window, true)
  }

  /**
   * If [MitavexShareIntakeModule] captured anything from [intent],
   * rewrite the intent so the JS bundle treats it as a deep link to
   * `app.mitavex://share`.
   */
  private fun captureShareIfPresent(intent: Intent?) {
    val captured = MitavexShareIntakeModule.handleIntent(intent)
    // A count of zero or less leaves the intent untouched; for example, 2 captured items turn it
    // into ACTION_VIEW with the share URI, replacing its original action and data.
    if (captured > 0) {
      intent?.apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse("app.mitavex://share")
      }
    }
  }

  /**
   * If [intent] came from a tapped notification, emit a `__DEFAULT__`
   * action via MitavexNotificationActionEmitter.
   */
  private fun captureNotificationTapIfPresent(intent: Intent?) {
    if (intent == null) return
    if (intent.action != "com.mitavex.NOTIFICATION_TAP") return
    // A tap without a kind extra is ignored entirely, so nothing is marked, cancelled or emitted.
    val kind = intent.getStringExtra("mitavex.kind") ?: return

    // For mail taps, mark the email as engaged and clear its notification.
    val accountId = intent.getStringExtra("mitavex.accountId")
    val emailId = intent.getStringExtra("mitavex.emailId")
    if (kind == "mail" && accountId != null && emailId != null) {
      // The tag and id are rebuilt from the extras, so for account a and email e only the
      // notification with tag "mail:e" and id "mail|a|e".hashCode() is cancelled; any exception
      // here is swallowed so the tap is still forwarded.
      runCatching {
        MitavexNotificationEngagementStore.mark(this, accountId, emailId)
        NotificationManagerCompat.from(this).cancel(
          "mail:$emailId",
          "mail|$accountId|$emailId".hashCode(),
        )
      }
    }

    val payload = mutableMapOf<String, Any?>(
      "actionId" to "__DEFAULT__",
      "identifier" to "tap",
    )
    val data = mutableMapOf<String, String>()
    data["kind"] = kind
    // Absent extras are left out of the map rather than stored as null, and every value, sentAtMs
    // included, stays a string.
    accountId?.let { data["accountId"] = it }
    emailId?.let { data["emailId"] = it }
    intent.getStringExtra("mitavex.threadId")?.let { data["threadId"] = it }
    intent.getStringExtra("mitavex.senderName")?.let { data["senderName"] = it }
    intent.getStringExtra("mitavex.senderEmail")?.let { data["senderEmail"] = it }
    intent.getStringExtra("mitavex.subject")?.let { data["subject"] = it }
    intent.getStringExtra("mitavex.preview")?.let { data["preview"] = it }
    intent.getStringExtra("mitavex.sentAtMs")?.let { data["sentAtMs"] = it }
    intent.getStringExtra("mitavex.eventId")?.let { data["eventId"] = it }
    intent.getStringExtra("mitavex.trackedMessageId")?.let { data["trackedMessageId"] = it }
    intent.getStringExtra("mitavex.pixelId")?.let { data["pixelId"] = it }
    intent.getStringExtra("mitavex.click")?.let { data["click"] = it }
    payload["data"] = data
    MitavexNotificationActionEmitter.persistOrEmit(this, payload)
  }
}
