/*
 * Exercises the new-mail push pipeline end to end under Robolectric. Each test builds the
 * messaging service and feeds it a data-only RemoteMessage. It then inspects what was posted
 * through the shadow NotificationManager, what was queued for JS through the action emitter, and
 * which JS events fired. Per-account rules are written through the rule bridge module, so
 * notification tests and rule-decoding tests go through the same stored state. Some tests push
 * before launching the activity to cover a cold start; others launch first.
 */
package com.mitavex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.text.format.DateFormat
import com.facebook.react.bridge.ReadableArray
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
  /**
   * String-only payload as the push delivers it; sentAtMs is a decimal string that ends up as the
   * notification time.
   */
  private val mail = mapOf(
    "kind" to "mail", "accountId" to "a1", "emailId" to "e1", "threadId" to "t1", "title" to "Ana Lima",
    "senderEmail" to "ana@example.com", "body" to "Lunch?", "preview" to "Are you free at noon",
    "sentAtMs" to "1700000000000",
  )
  /**
   * Expected JS-side data: title is carried as senderName and body as subject, so body Lunch?
   * becomes subject Lunch?, while kind stays.
   */
  private val mailStrings = mail + ("senderName" to "Ana Lima") + ("subject" to "Lunch?") - "title" - "body"
  /**
   * A getter, so each use sees the manager's current set of posted notifications.
   */
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val emitter get() = module<MitavexNotificationActionEmitter>("MitavexNotificationActionEmitter")
  private val rules get() = module<MitavexNotificationRuleBridgeModule>("MitavexNotificationRuleBridge")

  private fun push(data: Map<String, String>) {
    val service = Robolectric.buildService(MitavexNewMailService::class.java).create().get()
    service.onMessageReceived(RemoteMessage.Builder("mitavex@fcm.googleapis.com").setData(data).build())
  }

  /**
   * Mirrors the service's tag and id scheme: the tag is mail:<emailId> and the id is the hash of
   * mail|<accountId>|<emailId>. Reposts for the same email therefore replace one notification.
   */
  private fun mailNotification() = notifications.getNotification("mail:e1", "mail|a1|e1".hashCode())

  private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

  /**
   * Fails the test if the bridge rejects the rule.
   */
  private fun putRule(json: String) = assertNull(settle { rules.putRule("a1", json, it) }.code)

  /**
   * Reads the pending action queue without draining it, cast to string-keyed maps.
   */
  @Suppress("UNCHECKED_CAST")
  private fun queue() = (settle { emitter.listQueue(it) }.value as ReadableArray).toArrayList() as List<Map<String, Any?>>

  @Test
  fun mailPushPostsNotificationAndQueuesPlaceholderOnce() {
    launchMain()
    push(mail)
    val n = mailNotification()!!
    assertEquals("new-mail-v4-standard", n.channelId)
    assertEquals("Ana Lima", n.text(Notification.EXTRA_TITLE))
    assertEquals("Lunch?", n.text(Notification.EXTRA_TEXT))
    // The expanded text joins subject and preview with a newline.
    assertEquals("Lunch?\nAre you free at noon", n.text(Notification.EXTRA_BIG_TEXT))
    assertEquals("ana@example.com", n.text(Notification.EXTRA_SUB_TEXT))
    assertEquals(1700000000000L, n.`when`)
    assertEquals("mail:a1:t1", n.group)
    assertEquals(listOf("Reply", "Archive", "Delete"), n.actions.map { it.title.toString() })
    assertEquals("reply_text", n.actions[0].remoteInputs.single().resultKey)
    // A re-delivered push re-posts the notification, but the placeholder queue dedupes it, so only
    // one insert event and one row follow.
    push(mail)
    val inserted = mapOf("accountId" to "a1", "emailId" to "e1", "threadId" to "t1")
    assertEquals(listOf(inserted), jsEvents("MitavexPlaceholderInserted"))
    val rows = settle { module<MitavexPlaceholderQueue>("MitavexPlaceholderQueue").drainQueue(it) }.value as ReadableArray
    // The drained row has no kind. sentAtMs comes back as a double because the queue turns every
    // JSON number into one.
    assertEquals(listOf(mailStrings - "kind" + ("sentAtMs" to 1.7E12)), rows.toArrayList())
  }

  @Test
  fun mailPushWithoutIdsPostsNothing() {
    push(mail - "accountId")
    push(mail - "emailId")
    // Either id missing stops the service before anything is posted.
    assertEquals(0, notifications.size())
  }

  @Test
  fun ruleTonePicksChannelAndAccentColour() {
    launchMain()
    putRule("""{"toneId":"urgent","accentColor":"#FF0000"}""")
    push(mail)
    // An urgent tone maps to the urgent channel, and a parseable hex colour becomes the accent.
    assertEquals("new-mail-v3-urgent", mailNotification()!!.channelId)
    assertEquals(Color.RED, mailNotification()!!.color)
    // A custom tone names a channel built from its version, which does not exist yet, so the
    // standard channel is used; the unparseable colour leaves the default.
    putRule("""{"toneId":"custom","customTone":{"customToneVersion":"v7"},"accentColor":"blue-ish"}""")
    push(mail)
    assertEquals("new-mail-v4-standard", mailNotification()!!.channelId)
    assertEquals(Notification.COLOR_DEFAULT, mailNotification()!!.color)
    app.getSystemService(NotificationManager::class.java)!!
      .createNotificationChannel(NotificationChannel("new-mail-v3-custom-v7", "Custom", NotificationManager.IMPORTANCE_HIGH))
    // Once the versioned channel exists, the same rule routes to it.
    push(mail)
    assertEquals("new-mail-v3-custom-v7", mailNotification()!!.channelId)
  }

  @Test
  fun quietWindowInRuleTimeZoneSuppressesMailPush() {
    launchMain()
    // Weekday in the rule's zone, with ISO Sunday 7 folded to 0 so days run 0 to 6 from Sunday.
    val today = ZonedDateTime.now(ZoneId.of("Pacific/Kiritimati")).dayOfWeek.value % 7
    // One quiet window from minute 0 to 1440 covers the whole given day.
    fun quietAllDay(day: Int) = putRule(
      """{"templateId":"custom","customSchedule":{"timezone":"Pacific/Kiritimati","windowsByDayOfWeek":""" +
        """{"$day":[{"startMinutes":0,"endMinutes":1440,"kind":"quiet"}]}}}""",
    )
    quietAllDay(today)
    push(mail)
    assertNull(mailNotification())
    // Moving the quiet day to tomorrow lets today's push through, so only the matching weekday is
    // consulted.
    quietAllDay((today + 1) % 7)
    push(mail)
    assertNotNull(mailNotification())
  }

  @Test
  fun tapOpensMainActivityMarksCancelsAndQueuesDefaultAction() {
    // Pushed before any activity runs, so the tap cold-starts the app.
    push(mail)
    // Launching with the content intent's saved intent replays the tap as the system would.
    launchMain(shadowOf(mailNotification()!!.contentIntent).savedIntent)
    assertNull(mailNotification())
    val event = queue().single()
    assertEquals("__DEFAULT__", event["actionId"])
    assertEquals("tap", event["identifier"])
    assertEquals(mailStrings, event["data"])
    // The same event is also emitted to JS as a live event.
    assertEquals(listOf(event), jsEvents("notification.action"))
    // A repeat push inside the engagement window is suppressed, because the tap marked the email
    // as engaged.
    push(mail)
    assertNull(mailNotification())
  }

  @Test
  fun tapOnRunningActivityArrivesThroughOnNewIntent() {
    val main = launchMain()
    push(mail)
    // A tap action without extras identifies no notification, so nothing is queued.
    main.newIntent(Intent(MitavexNewMailService.ACTION_NOTIFICATION_TAP))
    assertTrue(queue().isEmpty())
    main.newIntent(shadowOf(mailNotification()!!.contentIntent).savedIntent)
    assertNull(mailNotification())
    assertEquals(mailStrings, queue().single()["data"])
  }

  @Test
  fun actionButtonsDismissMarkAndQueue() {
    launchMain()
    push(mail)
    // Takes the first two actions, Reply and Archive.
    val (reply, archive) = mailNotification()!!.actions
    val typed = Intent()
    // Fills in the typed reply the way the system does for inline replies, under the reply_text
    // key.
    android.app.RemoteInput.addResultsToIntent(
      reply.remoteInputs, typed, Bundle().apply { putCharSequence("reply_text", "See you") },
    )
    reply.actionIntent.send(app, 0, typed)
    // A bare broadcast to the receiver carries no action; the single-event assertion below shows
    // it queues nothing.
    app.sendBroadcast(Intent(app, MitavexNotificationActionReceiver::class.java))
    // Runs the broadcast deliveries posted to the main looper before their effects are checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(mailNotification())
    val event = queue().single()
    assertEquals("REPLY", event["actionId"])
    // Button actions use new-mail-<emailId> as identifier, unlike the tap's fixed value.
    assertEquals("new-mail-e1", event["identifier"])
    assertEquals("See you", event["replyText"])
    assertEquals(mailStrings, event["data"])
    // Reply also marks the email as engaged, so this repost is suppressed.
    push(mail)
    assertNull(mailNotification())
    archive.actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    val archived = queue().last()
    assertEquals("ARCHIVE", archived["actionId"])
    // Archive carried no remote input, so no replyText key is added at all.
    assertTrue("replyText" !in archived)
  }

  @Test
  fun engagementSuppressesForFiveMinutesOnly() {
    // Marked at time 0; the window is five minutes (300000 ms) and its end is inclusive.
    MitavexNotificationEngagementStore.mark(app, "a1", "e1", nowMs = 0L)
    assertTrue(MitavexNotificationEngagementStore.shouldSuppress(app, "a1", "e1", nowMs = 300_000L))
    assertTrue(!MitavexNotificationEngagementStore.shouldSuppress(app, "a1", "e1", nowMs = 300_001L))
    // Engagement is per email, so another email of the same account is not suppressed.
    assertTrue(!MitavexNotificationEngagementStore.shouldSuppress(app, "a1", "e2", nowMs = 1L))
  }

  @Test
  fun openTrackingPushAppendsTimeAndTapQueuesEvent() {
    val openedAt = "2024-05-01T12:34:00Z"
    val open = mapOf(
      "kind" to "open-tracking", "accountId" to "a1", "eventId" to "ev1", "title" to "Email opened",
      "body" to "Opened by recipient", "openedAt" to openedAt, "trackedMessageId" to "tm1",
    )
    push(open)
    // Open-tracking notifications are keyed by event id, with the id taken from the hash of
    // ot|<accountId>|<eventId>.
    val n = notifications.getNotification("open-tracking:ev1", "ot|a1|ev1".hashCode())
    assertEquals("open-tracking-v1", n.channelId)
    val time = DateFormat.getTimeFormat(app).format(Date.from(Instant.parse(openedAt)))
    // A parseable openedAt is appended after a middle dot. It uses the device's time format, so
    // 12- or 24-hour display follows the system setting.
    assertEquals("Opened by recipient \u00b7 $time", n.text(Notification.EXTRA_TEXT))
    launchMain(shadowOf(n.contentIntent).savedIntent)
    val event = queue().single()
    assertEquals("__DEFAULT__", event["actionId"])
    // Only routing fields travel with the tap; title, body and openedAt are not part of the data.
    assertEquals(mapOf("kind" to "open-tracking", "accountId" to "a1", "eventId" to "ev1", "trackedMessageId" to "tm1"), event["data"])
    // An unparseable openedAt leaves the body unchanged instead of failing the post.
    push(open + ("eventId" to "ev2") + ("openedAt" to "yesterday"))
    val plain = notifications.getNotification("open-tracking:ev2", "ot|a1|ev2".hashCode())
    assertEquals("Opened by recipient", plain.text(Notification.EXTRA_TEXT))
  }

  @Test
  fun silentAndUnknownKindsPostNothing() {
    // None of these kinds, nor a push without a kind, produces a visible notification.
    for (kind in listOf("vault-state", "delegation-refresh", "weather")) push(mapOf("kind" to kind, "accountId" to "a1"))
    push(mapOf("accountId" to "a1"))
    assertEquals(0, notifications.size())
  }

  @Test
  fun actionQueueListsAcksDrainsAndCancels() {
    // Persisted before the app runs, so the later check finds no emitted events, only queued ones.
    MitavexNotificationActionEmitter.persistOrEmit(app, mapOf("actionId" to "A", "instanceId" to "dup"))
    MitavexNotificationActionEmitter.persistOrEmit(app, mapOf("actionId" to "B", "instanceId" to "dup"))
    MitavexNotificationActionEmitter.persistOrEmit(app, mapOf("actionId" to "C"))
    launchMain()
    assertEquals(listOf("A", "B", "C"), queue().map { it["actionId"] })
    // An entry without an instanceId gets one assigned.
    assertNotNull(queue()[2]["instanceId"])
    assertTrue(jsEvents("notification.action").isEmpty())
    // Acking removes only the first entry with that instanceId, so B, which shares the id,
    // remains.
    settle { emitter.ackProcessedAction("dup", it) }
    assertEquals(listOf("B", "C"), queue().map { it["actionId"] })
    // Draining returns the remaining entries and empties the queue.
    val drained = settle { emitter.drainQueue(it) }.value as ReadableArray
    assertEquals(2, drained.size())
    assertTrue(queue().isEmpty())
    push(mail)
    // The arguments are email id first, then account id.
    emitter.cancelMailNotification("e1", "a1")
    assertNull(mailNotification())
  }
  @Test
  fun rulesFromJsAreStoredDecodedAndKeptOnBadJson() {
    launchMain()
    // Decoding defaults and filtering: with no templateId the stored template is always. Of the
    // day-1 windows, only the complete quiet one survives; the one missing endMinutes and the
    // snooze window are dropped. Day 2's incomplete allow window disappears along with the day.
    putRule(
      """{"toneId":"quiet","customTone":{"customToneVersion":"v7"},"customSchedule":{"timezone":"Europe/Paris",""" +
        """"windowsByDayOfWeek":{"1":[{"startMinutes":60,"endMinutes":120,"kind":"quiet"},""" +
        """{"startMinutes":60,"kind":"quiet"},{"startMinutes":1,"endMinutes":2,"kind":"snooze"}],"2":[{"kind":"allow"}]}}}""",
    )
    val stored = MitavexNotificationRuleStore.get(app, "a1")!!
    assertEquals("always", stored.templateId)
    assertEquals("v7", stored.customToneVersion)
    val window = MitavexNotificationRuleStore.TimeWindow(60, 120, "quiet")
    assertEquals(MitavexNotificationRuleStore.CompiledSchedule("Europe/Paris", mapOf(1 to listOf(window))), stored.customSchedule)
    // Malformed JSON rejects and keeps the previously stored rule.
    assertEquals("E_PUT_RULE", settle { rules.putRule("a1", "{nope", it) }.code)
    assertEquals(stored, MitavexNotificationRuleStore.get(app, "a1"))
    settle { rules.putRule("a2", "{}", it) }
    // An empty object decodes with the standard tone.
    assertEquals("standard", MitavexNotificationRuleStore.get(app, "a2")!!.toneId)
    settle { rules.removeRule("a1", it) }
    assertNull(MitavexNotificationRuleStore.get(app, "a1"))
    assertNotNull(MitavexNotificationRuleStore.get(app, "a2"))
    // putAll replaces every stored rule, so a2 is gone afterwards.
    settle { rules.putAll("""{"a3":{"toneId":"urgent"}}""", it) }
    // A failed putAll changes nothing, so a3 from the previous call stays.
    assertEquals("E_PUT_ALL", settle { rules.putAll("[", it) }.code)
    assertNull(MitavexNotificationRuleStore.get(app, "a2"))
    assertEquals("urgent", MitavexNotificationRuleStore.get(app, "a3")!!.toneId)
  }

  @Test
  fun scheduleWindowsDecideByLocalTime() {
    launchMain()
    // 2024-01-01 is a Monday: JS day 1.
    fun at(iso: String) = MitavexNotificationRuleStore.shouldNotifyForAccount(app, "a1", Instant.parse(iso).toEpochMilli())
    fun schedule(template: String, zone: String, windows: String) = putRule(
      """{"templateId":"$template","customSchedule":{"timezone":"$zone","windowsByDayOfWeek":$windows}}""",
    )
    // Quiet from Monday 22:00 to Tuesday 07:00: the end at 1860 minutes runs 420 minutes past
    // midnight into the next day.
    val overnight = """{"1":[{"startMinutes":1320,"endMinutes":1860,"kind":"quiet"}]}"""
    schedule("custom", "UTC", overnight)
    // Worked through: Monday 23:00 and Tuesday 06:59 are quiet. Tuesday 07:00 is at the exclusive
    // end, and Monday 21:59 is before the start, so both notify.
    assertEquals(listOf(false, false, true, true), listOf("2024-01-01T23:00:00Z", "2024-01-02T06:59:00Z", "2024-01-02T07:00:00Z", "2024-01-01T21:59:00Z").map(::at))
    schedule("custom", "Asia/Tokyo", overnight)
    // Tokyo is nine hours ahead. 14:00 UTC is 23:00 local Monday, inside the window; 22:00 UTC is
    // 07:00 local Tuesday, outside it.
    assertEquals(listOf(false, true), listOf("2024-01-01T14:00:00Z", "2024-01-01T22:00:00Z").map(::at))
    // The always template ignores windows.
    schedule("always", "UTC", overnight)
    assertTrue(at("2024-01-01T23:00:00Z"))
    // A custom template with no schedule notifies.
    putRule("""{"templateId":"custom"}""")
    assertTrue(at("2024-01-01T23:00:00Z"))
    schedule("custom", "UTC", """{"1":[{"startMinutes":540,"endMinutes":1020,"kind":"allow"}]}""")
    // Allow window 09:00 to 17:00 on Monday: 08:00 is outside it and silenced, 10:00 is inside.
    // Tuesday has no windows and notifies.
    assertEquals(listOf(false, true, true), listOf("2024-01-01T08:00:00Z", "2024-01-01T10:00:00Z", "2024-01-02T08:00:00Z").map(::at))
    val device = java.util.TimeZone.getDefault()
    try {
      // An unknown zone falls back to the device zone. 16:00 UTC Monday is 01:00 Tuesday in Tokyo,
      // inside Tuesday's quiet span from 00:00 to 07:00.
      java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"))
      schedule("custom", "Nowhere/Zone", """{"2":[{"startMinutes":0,"endMinutes":420,"kind":"quiet"}]}""")
      assertTrue(!at("2024-01-01T16:00:00Z"))
    } finally {
      // Restores the JVM default zone so later tests see the real one.
      java.util.TimeZone.setDefault(device)
    }
  }
}
