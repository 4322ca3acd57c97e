/*
 * Receives Firebase data pushes, sorts them by their "kind" field, and builds Android
 * notifications itself for mail and open-tracking pushes; every other kind is only logged. A mail
 * push goes through an id check, engagement suppression, the per-account rule, channel choice with
 * a fallback, then the tap and action PendingIntents, the placeholder queue with its JS event, and
 * finally notify. Channels are registered once per service creation by ensureChannels, and mail
 * rendering checks that the chosen channel exists before posting to it. Notification ids and
 * request codes are derived by hashing, so the same push always maps to the same tray entry and
 * the same PendingIntents.
 */
package com.mitavex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.RemoteMessage
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService
import java.time.Instant
import java.util.Date

/**
 * FCM data-message handler.
 *
 * Natively renders `mail` and `open-tracking` pushes. The silent kinds
 * (`vault-state`, `delegation-refresh`) are left to the JS handler; any
 * other kind is logged and dropped.
 */
class MitavexNewMailService : ReactNativeFirebaseMessagingService() {
  /**
   * Registering the channels here means they exist before any push handled by this service
   * instance posts to them.
   */
  override fun onCreate() {
    super.onCreate()
    ensureChannels(this)
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // The base service runs first for every message, silent kinds included, before any native
    // rendering below.
    super.onMessageReceived(remoteMessage)
    val data = remoteMessage.data
    // A push with no kind key is logged as "<missing>" and falls to the else branch, so nothing is
    // posted for it.
    val kind = data["kind"] ?: "<missing>"
    Log.i(
      TAG,
      "onMessageReceived: kind=$kind from=${remoteMessage.from} msgId=${remoteMessage.messageId} " +
        "sentTimeMs=${remoteMessage.sentTime} dataKeys=${data.keys.joinToString(",")}",
    )
    // Matching is exact and case-sensitive, so a kind of "Mail" counts as unknown and is dropped.
    when (kind) {
      "mail" -> renderMail(data)
      // Open/click notifications are rendered natively as well.
      "open-tracking" -> renderOpenTracking(data)
      "vault-state",
      "delegation-refresh" -> {
        // Silent pushes: no notification is rendered, the JS handler takes care of them.
        Log.i(TAG, "onMessageReceived: silent push kind=$kind (JS handler)")
      }
      else -> {
        // Unknown kind: log and drop.
        Log.w(TAG, "onMessageReceived: NO NATIVE RENDER for unknown kind=$kind")
      }
    }
  }

  private fun renderMail(data: Map<String, String>) {
    val accountId = data["accountId"]
    val emailId = data["emailId"]
    // threadId and every display field are optional and get defaults below; only these two ids are
    // required.
    if (accountId == null || emailId == null) {
      // Without both ids there is no meaningful notification to render.
      Log.w(TAG, "renderMail: missing required field \u2014 accountId=$accountId emailId=$emailId; drop without notify")
      return
    }

    // Skip the banner when the user recently engaged with a notification for this email.
    if (MitavexNotificationEngagementStore.shouldSuppress(this, accountId, emailId)) {
      Log.i(TAG, "renderMail: SUPPRESSED accountId=$accountId emailId=$emailId by recent notification engagement")
      return
    }

    // Per-account rule gate.
    val rule = MitavexNotificationRuleStore.get(this, accountId)
    // A null rule, meaning none is stored for the account, lets the mail through. Only a stored
    // rule whose shouldNotify is false at this moment suppresses it. Both suppression checks
    // return before the placeholder enqueue, so a suppressed mail adds no placeholder and sends no
    // JS event.
    if (rule != null && !MitavexNotificationRuleStore.shouldNotify(
        rule,
        System.currentTimeMillis(),
      )
    ) {
      Log.i(
        TAG,
        "renderMail: SUPPRESSED accountId=$accountId emailId=$emailId by rule " +
          "templateId=${rule.templateId} toneId=${rule.toneId}",
      )
      return
    }

    // ensureChannels creates no custom-tone channel. A custom id such as "new-mail-v3-custom-v2"
    // therefore posts only if a channel with that id already exists; otherwise the standard
    // channel is used.
    val channelId = pickChannelForRule(rule)
    // O+ only: fall back to the standard channel if the chosen one has not been created.
    val resolvedChannelId =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The lookup asks the system for the channel by id, so the fallback also covers a channel
        // the user-facing code or an older install never registered.
        if (nm.getNotificationChannel(channelId) != null) channelId else NEW_MAIL_V4_STANDARD_CHANNEL_ID.also {
          Log.w(TAG, "renderMail: channel $channelId missing for accountId=$accountId; falling back to $it")
        }
      } else {
        // Before API 26 the platform has no channels, so the id is passed through unchecked.
        channelId
      }

    // With no threadId the email forms its own thread, so its group key becomes
    // "mail:<accountId>:<emailId>".
    val threadId = data["threadId"] ?: emailId
    // A missing or blank title shows "New mail". senderName below then becomes null, so no sender
    // name is forwarded.
    val title = data["title"]?.takeIf { it.isNotBlank() } ?: "New mail"
    val senderEmail = data["senderEmail"]?.takeIf { it.isNotBlank() }
    val body = data["body"]?.takeIf { it.isNotBlank() }
    val preview = data["preview"]?.takeIf { it.isNotBlank() }
    // A missing or non-numeric value, for example "abc", falls back to the arrival time, which
    // setWhen then shows.
    val sentAtMs = data["sentAtMs"]?.toLongOrNull() ?: System.currentTimeMillis()

    // The id is a hash of "mail|<accountId>|<emailId>". A second push for the same email gets the
    // same id and tag, so it replaces the tray entry instead of stacking, and setOnlyAlertOnce
    // keeps the replacement silent.
    val notifId = stableNotificationId(kind = "mail", accountId = accountId, key = emailId)
    // The tag and id together address the tray entry. Both are placed in every action intent.
    val notifTag = "mail:$emailId"
    // Identifier forwarded to the action receiver alongside the notification tag.
    val expoIdentifier = "new-mail-$emailId"
    // The default title is never forwarded as a sender name.
    val senderName = title.takeIf { it != "New mail" }

    // All tap intents share one action and component, and extras do not make PendingIntents
    // differ. Using notifId as the request code keeps each email's tap intent separate, so
    // FLAG_UPDATE_CURRENT does not overwrite another email's extras.
    val tapIntent = buildTapPendingIntent(
      accountId = accountId,
      emailId = emailId,
      threadId = threadId,
      senderName = senderName,
      senderEmail = senderEmail,
      subject = body,
      preview = preview,
      sentAtMs = sentAtMs,
      requestCode = notifId,
    )
    // The three action intents differ only in actionId. buildActionPendingIntent folds that value
    // into the request code, so each action keeps its own PendingIntent.
    val replyIntent = buildActionPendingIntent(
      actionId = "REPLY",
      expoIdentifier = expoIdentifier,
      notifId = notifId,
      notifTag = notifTag,
      accountId = accountId,
      emailId = emailId,
      threadId = threadId,
      senderName = senderName,
      senderEmail = senderEmail,
      subject = body,
      preview = preview,
      sentAtMs = sentAtMs,
    )
    val archiveIntent = buildActionPendingIntent(
      actionId = "ARCHIVE",
      expoIdentifier = expoIdentifier,
      notifId = notifId,
      notifTag = notifTag,
      accountId = accountId,
      emailId = emailId,
      threadId = threadId,
      senderName = senderName,
      senderEmail = senderEmail,
      subject = body,
      preview = preview,
      sentAtMs = sentAtMs,
    )
    val deleteIntent = buildActionPendingIntent(
      actionId = "DELETE",
      expoIdentifier = expoIdentifier,
      notifId = notifId,
      notifTag = notifTag,
      accountId = accountId,
      emailId = emailId,
      threadId = threadId,
      senderName = senderName,
      senderEmail = senderEmail,
      subject = body,
      preview = preview,
      sentAtMs = sentAtMs,
    )

    // The typed reply comes back in the fired broadcast under the key "reply_text". Whatever reads
    // it must use the same key.
    val replyInput = RemoteInput.Builder("reply_text")
      .setLabel("Reply")
      .setAllowFreeFormInput(true)
      .build()
    // setShowsUserInterface(false) marks the reply as handled by the broadcast without opening the
    // app. Generated replies let the system offer suggested answers.
    val replyAction = NotificationCompat.Action.Builder(
      android.R.drawable.ic_menu_send,
      "Reply",
      replyIntent,
    )
      .addRemoteInput(replyInput)
      .setAllowGeneratedReplies(true)
      .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
      .setShowsUserInterface(false)
      .build()

    // The collapsed text prefers body over preview, and is empty when both are null. The expanded
    // text joins both: body "Lunch?" with preview "See you at noon" collapses to "Lunch?" and
    // expands to "Lunch?\nSee you at noon".
    val publicBody = body ?: preview ?: ""
    val style = NotificationCompat.BigTextStyle()
      .bigText(
        if (body != null && preview != null) "$body\n$preview" else body ?: preview ?: "",
      )

    // resolvedChannelId is used here, not channelId, so a missing custom channel never receives
    // the post.
    val builder = NotificationCompat.Builder(this, resolvedChannelId)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText(publicBody)
      .setStyle(style)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setGroup("mail:$accountId:$threadId")
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .setLocalOnly(false)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setWhen(sentAtMs)
      .setShowWhen(true)
      .setContentIntent(tapIntent)
      .addAction(replyAction)
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Archive", archiveIntent)
      .addAction(android.R.drawable.ic_menu_delete, "Delete", deleteIntent)

    if (senderEmail != null) {
      builder.setSubText(senderEmail)
    }
    // parseColor throws on strings it cannot read, such as "teal-ish". runCatching swallows that
    // and the default color stays, while "#FF0000" is applied.
    rule?.accentColor?.let { accentColor ->
      runCatching { Color.parseColor(accentColor) }
        .onSuccess { builder.setColor(it) }
    }

    // A failing placeholder enqueue must not prevent the banner from posting.
    var placeholderInserted = false
    try {
      placeholderInserted = MitavexPlaceholderQueue.enqueue(
        this,
        accountId,
        emailId,
        threadId,
        senderName,
        senderEmail,
        body,
        preview,
        sentAtMs,
      )
    } catch (e: Throwable) {
      Log.w(TAG, "renderMail: placeholder enqueue threw \u2014 banner will still post: ${e.message}")
    }
    // Only a true result emits the JS event. A false result or an exception from enqueue skips it,
    // and the banner posts in every case.
    if (placeholderInserted) {
      // The event goes out before notify, so a running JS runtime hears of the placeholder before
      // the banner appears.
      emitPlaceholderInsertedEvent(this, accountId, emailId, threadId)
    }

    val manager = NotificationManagerCompat.from(this)
    // canNotify is only logged; notify is called whether or not notifications are enabled.
    val canNotify = manager.areNotificationsEnabled()
    Log.i(
      TAG,
      "renderMail: notify accountId=$accountId emailId=$emailId notifId=$notifId " +
        "tag=$notifTag canNotify=$canNotify channel=$resolvedChannelId " +
        "ruleTemplateId=${rule?.templateId ?: "<none>"} ruleToneId=${rule?.toneId ?: "<none>"}",
    )
    // Posting with the same tag and id as an earlier push for this email replaces that entry.
    manager.notify(notifTag, notifId, builder.build())
  }

  /**
   * Renders an open/click notification directly from the FCM data map.
   * Tapping it opens `MainActivity` with the event's extras.
   */
  private fun renderOpenTracking(data: Map<String, String>) {
    // A missing accountId or eventId returns without a log line, unlike renderMail.
    val accountId = data["accountId"] ?: return
    val eventId = data["eventId"] ?: return

    // Per-account notifications gate: skip the banner when the account is opted out.
    if (!MitavexNotificationRuleStore.shouldNotifyForAccount(this, accountId)) {
      Log.i(
        TAG,
        "renderOpenTracking: SUPPRESSED accountId=$accountId eventId=$eventId by rule",
      )
      return
    }

    val subject = data["title"]?.takeIf { it.isNotBlank() } ?: "Email opened"
    var body = data["body"] ?: ""

    // Append the local time of the open, formatted with the system's 12h/24h
    // preference. A parse error just omits the time.
    val openedAtIso = data["openedAt"]?.takeIf { it.isNotBlank() }
    if (openedAtIso != null) {
      val formattedTime: String? =
        try {
          // Strings that Instant.parse rejects throw and are caught below, so a bad openedAt only
          // drops the time.
          val instant = Instant.parse(openedAtIso)
          DateFormat
            .getTimeFormat(this)
            .format(Date.from(instant))
        } catch (e: Exception) {
          Log.w(TAG, "renderOpenTracking: cannot parse openedAt=$openedAtIso \u2014 omitting time", e)
          null
        }
      if (formattedTime != null) {
        // With body "Opened" and a formatted time "15:05", the text becomes "Opened · 15:05". An
        // empty body shows just "15:05".
        body = if (body.isEmpty()) formattedTime else "$body \u00b7 $formattedTime"
      }
    }

    // Distinct id prefix so an open-tracking row never collides with a mail row.
    val notifId = stableNotificationId(kind = "ot", accountId = accountId, key = eventId)
    // The tag prefix also differs from the mail tag, so tag plus id never match a mail entry.
    val notifTag = "open-tracking:$eventId"

    // SINGLE_TOP with CLEAR_TOP hands the intent to an existing MainActivity instance and clears
    // activities above it, rather than stacking a new one.
    val launch = Intent(this, MainActivity::class.java).apply {
      action = ACTION_NOTIFICATION_TAP
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra("mitavex.kind", "open-tracking")
      putExtra("mitavex.accountId", accountId)
      putExtra("mitavex.eventId", eventId)
      // These optional extras are copied as raw strings only when the push carries them.
      data["trackedMessageId"]?.let { putExtra("mitavex.trackedMessageId", it) }
      data["pixelId"]?.let { putExtra("mitavex.pixelId", it) }
      data["click"]?.let { putExtra("mitavex.click", it) }
    }
    // Request code notifId keeps each event's intent separate. The intent is immutable because
    // this notification has no inline input.
    val tapIntent =
      PendingIntent.getActivity(
        this,
        notifId,
        launch,
        pendingIntentFlags(mutable = false),
      )

    // This path posts straight to the open-tracking channel with no existence fallback. That
    // channel is one of the four ensureChannels registers.
    val builder = NotificationCompat.Builder(this, OPEN_TRACKING_CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(subject)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setLocalOnly(false)
      .setAutoCancel(true)
      .setContentIntent(tapIntent)

    val manager = NotificationManagerCompat.from(this)
    Log.i(
      TAG,
      "renderOpenTracking: notify accountId=$accountId eventId=$eventId notifId=$notifId " +
        "tag=$notifTag canNotify=${manager.areNotificationsEnabled()} channel=$OPEN_TRACKING_CHANNEL_ID",
    )
    manager.notify(notifTag, notifId, builder.build())
  }

  /**
   * Its extras all use the "mitavex." prefix, and sentAtMs is stored as a string, so the reader
   * must parse it back to a number.
   */
  private fun buildTapPendingIntent(
    accountId: String,
    emailId: String,
    threadId: String,
    senderName: String?,
    senderEmail: String?,
    subject: String?,
    preview: String?,
    sentAtMs: Long,
    requestCode: Int,
  ): PendingIntent {
    // The action and kind extra let MainActivity tell a mail tap from an open-tracking tap, since
    // both use ACTION_NOTIFICATION_TAP.
    val intent = Intent(this, MainActivity::class.java).apply {
      action = ACTION_NOTIFICATION_TAP
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra("mitavex.kind", "mail")
      putExtra("mitavex.accountId", accountId)
      putExtra("mitavex.emailId", emailId)
      putExtra("mitavex.threadId", threadId)
      if (senderName != null) putExtra("mitavex.senderName", senderName)
      if (senderEmail != null) putExtra("mitavex.senderEmail", senderEmail)
      if (subject != null) putExtra("mitavex.subject", subject)
      if (preview != null) putExtra("mitavex.preview", preview)
      putExtra("mitavex.sentAtMs", sentAtMs.toString())
    }
    return PendingIntent.getActivity(
      this,
      requestCode,
      intent,
      pendingIntentFlags(mutable = false),
    )
  }

  /**
   * Build the broadcast `PendingIntent` for one of the notification's inline
   * actions. It is mutable so `RemoteInput` can attach the reply text.
   */
  private fun buildActionPendingIntent(
    actionId: String,
    expoIdentifier: String,
    notifId: Int,
    notifTag: String,
    accountId: String,
    emailId: String,
    threadId: String,
    senderName: String?,
    senderEmail: String?,
    subject: String?,
    preview: String?,
    sentAtMs: Long,
  ): PendingIntent {
    // The mail fields go in a nested bundle with unprefixed keys, carried under
    // "mitavex.notification.data". The routing fields sit directly on the intent.
    val data = Bundle().apply {
      putString("kind", "mail")
      putString("accountId", accountId)
      putString("emailId", emailId)
      putString("threadId", threadId)
      if (senderName != null) putString("senderName", senderName)
      if (senderEmail != null) putString("senderEmail", senderEmail)
      if (subject != null) putString("subject", subject)
      if (preview != null) putString("preview", preview)
      putString("sentAtMs", sentAtMs.toString())
    }
    val intent = Intent(this, MitavexNotificationActionReceiver::class.java).apply {
      action = "com.mitavex.NOTIFICATION_ACTION"
      putExtra("mitavex.notification.actionId", actionId)
      putExtra("mitavex.notification.notifId", notifId)
      putExtra("mitavex.notification.notifTag", notifTag)
      putExtra("mitavex.notification.identifier", expoIdentifier)
      putExtra("mitavex.notification.data", data)
    }
    // notifId times 31 plus the action's string hash gives REPLY, ARCHIVE and DELETE different
    // codes for one notification. Int arithmetic wraps silently on overflow. Every action is
    // mutable, not only REPLY.
    val requestCode = notifId * 31 + actionId.hashCode()
    return PendingIntent.getBroadcast(
      this,
      requestCode,
      intent,
      pendingIntentFlags(mutable = true),
    )
  }

  /**
   * Channel selection by the rule's `toneId`.
   *
   *   • null rule / any other tone → `new-mail-v4-standard`
   *   • `toneId='quiet'`    → `new-mail-v3-quiet`
   *   • `toneId='urgent'`   → `new-mail-v3-urgent`
   *   • `toneId='custom'`   → `new-mail-v3-custom-<customToneVersion ?? 'v1'>`
   */
  private fun pickChannelForRule(rule: MitavexNotificationRuleStore.Rule?): String {
    // A null rule and any unrecognised toneId both resolve to the standard channel, so a missing
    // rule never prevents a post.
    if (rule == null) return NEW_MAIL_V4_STANDARD_CHANNEL_ID
    // For toneId "custom", a blank or null customToneVersion becomes "v1", giving
    // "new-mail-v3-custom-v1". A customToneVersion of "v2" gives "new-mail-v3-custom-v2".
    return when (rule.toneId) {
      "quiet" -> NEW_MAIL_V3_QUIET_CHANNEL_ID
      "urgent" -> NEW_MAIL_V3_URGENT_CHANNEL_ID
      "custom" -> "new-mail-v3-custom-${rule.customToneVersion?.takeIf { it.isNotBlank() } ?: "v1"}"
      else -> NEW_MAIL_V4_STANDARD_CHANNEL_ID
    }
  }

  /**
   * PendingIntent flag mask: `FLAG_UPDATE_CURRENT`, plus `FLAG_MUTABLE` or
   * `FLAG_IMMUTABLE` on API 31+.
   */
  private fun pendingIntentFlags(mutable: Boolean): Int {
    // FLAG_UPDATE_CURRENT makes a re-requested PendingIntent with the same request code take the
    // new intent's extras, so a repeated push carries fresh data.
    var flags = PendingIntent.FLAG_UPDATE_CURRENT
    // API 31 and later require an explicit mutability flag. Below that only FLAG_UPDATE_CURRENT is
    // set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags = flags or if (mutable) {
        @Suppress("InlinedApi") PendingIntent.FLAG_MUTABLE
      } else {
        @Suppress("InlinedApi") PendingIntent.FLAG_IMMUTABLE
      }
    }
    return flags
  }

  /**
   * Stable notification id derived from kind + accountId + key, so the same
   * inputs always map to the same tray entry.
   */
  private fun stableNotificationId(
    kind: String,
    accountId: String,
    key: String,
  ): Int {
    // String.hashCode can be negative, and notify accepts any Int id. The same kind, account and
    // key always hash to the same value.
    return "$kind|$accountId|$key".hashCode()
  }

  /**
   * Best-effort `MitavexPlaceholderInserted` event to the running JS
   * runtime; skipped when no React instance is active.
   */
  private fun emitPlaceholderInsertedEvent(
    context: Context,
    accountId: String,
    emailId: String,
    threadId: String,
  ) {
    try {
      // Each early return skips the emit quietly: when the app is not a ReactApplication, when no
      // host exists, or when no context is running.
      val reactApp = context.applicationContext as? ReactApplication
        ?: return
      val reactHost = reactApp.reactHost ?: return
      val ctx = reactHost.currentReactContext ?: return
      // An existing context without a live instance would have no JS side to receive the event.
      if (!ctx.hasActiveReactInstance()) return
      val payload = Arguments.createMap().apply {
        putString("accountId", accountId)
        putString("emailId", emailId)
        putString("threadId", threadId)
      }
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(PLACEHOLDER_EVENT_NAME, payload)
    } catch (e: Throwable) {
      // Best-effort emit; failures are only logged.
      Log.d(TAG, "emitPlaceholderInsertedEvent: skipped: ${e.message}")
    }
  }

  companion object {
    const val TAG = "MitavexPush"

    /**
     * Channel ids are what users' per-channel settings attach to. The old "new-mail-v3-standard"
     * id is deleted in ensureChannels.
     */
    const val NEW_MAIL_V4_STANDARD_CHANNEL_ID = "new-mail-v4-standard"

    const val NEW_MAIL_V3_QUIET_CHANNEL_ID = "new-mail-v3-quiet"

    const val NEW_MAIL_V3_URGENT_CHANNEL_ID = "new-mail-v3-urgent"

    const val OPEN_TRACKING_CHANNEL_ID = "open-tracking-v1"

    /**
     * Both tap intents use this action, and their "mitavex.kind" extra carries the distinction.
     */
    const val ACTION_NOTIFICATION_TAP = "com.mitavex.NOTIFICATION_TAP"

    /** Name of the JS `DeviceEventEmitter` event sent after a placeholder row is queued. */
    const val PLACEHOLDER_EVENT_NAME = "MitavexPlaceholderInserted"

    /**
     * Register the four notification channels. Re-creating a channel with
     * the same id only updates its user-mutable fields.
     */
    @JvmStatic
    fun ensureChannels(context: Context) {
      // Below API 26 there are no channels, so the whole setup is skipped.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Remove channels from earlier versions that no longer ship.
      manager.deleteNotificationChannel("new-mail-v2")
      manager.deleteNotificationChannel("new-mail-v3-standard")

      // QUIET: low importance, no vibration.
      val quietChannel = NotificationChannel(
        NEW_MAIL_V3_QUIET_CHANNEL_ID,
        "Mail \u2014 Quiet",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Subtle mail notifications. No peek, low priority."
        enableVibration(false)
        // Soft chime; a missing or empty asset leaves the device-default tone in place.
        soundUriFor(context, "chime")?.let { uri ->
          setSound(
            uri,
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
        }
        applyWearBridgeFlags(this)
      }
      // Because an existing channel keeps its settings, changes to vibration or sound here do not
      // reach devices where this id already exists.
      manager.createNotificationChannel(quietChannel)

      // STANDARD: heads-up banner with the device default tone.
      val standardChannel = NotificationChannel(
        NEW_MAIL_V4_STANDARD_CHANNEL_ID,
        "Mail \u2014 Standard",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Default mail notifications. Heads-up banner."
        enableVibration(true)
        // Start at once and vibrate for 200 ms.
        vibrationPattern = longArrayOf(0L, 200L)
        applyWearBridgeFlags(this)
      }
      manager.createNotificationChannel(standardChannel)

      // URGENT: heads-up + longer vibration. The bundled `urgent` asset
      // is optional; when missing, the device default tone is used.
      val urgentChannel = NotificationChannel(
        NEW_MAIL_V3_URGENT_CHANNEL_ID,
        "Mail \u2014 Urgent",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Insistent mail notifications. Heads-up banner."
        enableVibration(true)
        // No delay, then 250 ms on, 100 off, 250 on, 100 off and 350 on, about 1050 ms in total.
        vibrationPattern = longArrayOf(0L, 250L, 100L, 250L, 100L, 350L)
        soundUriFor(context, "urgent")?.let { uri ->
          setSound(
            uri,
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
        }
        applyWearBridgeFlags(this)
      }
      manager.createNotificationChannel(urgentChannel)

      // OPEN TRACKING: opens + clicks, default importance (no heads-up).
      val openChannel = NotificationChannel(
        OPEN_TRACKING_CHANNEL_ID,
        "Open tracking",
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = "When recipients open or click your tracked email."
        applyWearBridgeFlags(this)
      }
      // The four create calls register quiet, standard, urgent and open-tracking, in that order.
      manager.createNotificationChannel(openChannel)
    }

    /**
     * Public lock-screen visibility shows the full notification content on a locked device for
     * every channel passed in.
     */
    private fun applyWearBridgeFlags(channel: NotificationChannel) {
      // Only called from `ensureChannels`, which returns early below API 26.
      channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
    }

    private fun soundUriFor(context: Context, name: String): Uri? {
      // getIdentifier returns 0 when no raw resource with this name exists, and that is treated as
      // "no custom sound".
      val resId = context.resources.getIdentifier(name, "raw", context.packageName)
      if (resId == 0) return null
      // Empty or unreadable assets count as missing.
      val isEmpty = runCatching {
        // A first read() of -1 means the file has zero bytes. Any exception makes getOrDefault
        // return true, so the asset counts as empty.
        context.resources.openRawResource(resId).use { it.read() == -1 }
      }.getOrDefault(true)
      if (isEmpty) return null
      // The URI refers to the raw resource by numeric id inside this package.
      return Uri.parse("android.resource://${context.packageName}/$resId")
    }
  }
}
