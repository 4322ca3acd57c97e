/*
 * Robolectric tests of two paths: the phone side of the watch bridge, and the intake of shared
 * content. Both are reached through the native modules that JS looks up by name. Each test
 * launches MainActivity first, because that creates the context that holds the modules. Wearable
 * is a singleton object whose in-process data layer persists for the whole JVM run, so it is
 * emptied before every test. Results are read from RecordingPromise values, from the events
 * recorded for JS, and from the activity's intent.
 */
package com.mitavex

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearAndShareTest {
  /**
   * These are getters rather than vals because each access looks up the module in the current
   * context. A val would be initialised when the test instance is built, which happens before
   * launchMain creates that context.
   */
  private val wear get() = module<MitavexWearBridge>("MitavexWearBridge")
  private val share get() = module<MitavexShareIntakeModule>("MitavexShareIntake")

  @Before
  fun emptyDataLayer() {
    // Without this clearing, items, nodes and sent messages left by an earlier test would still be
    // visible to later ones.
    Wearable.dataItems.clear()
    Wearable.connectedNodes.clear()
    Wearable.sentMessages.clear()
  }

  /** React Native calls module methods on its own thread, not the main one. */
  private fun settleOffMain(call: (Promise) -> Unit) = settle { promise -> thread { call(promise) } }

  /**
   * Assumes the call resolves with a ReadableArray. toArrayList turns nested maps into HashMaps,
   * so the items compare equal to mapOf values.
   */
  private fun drain(call: (Promise) -> Unit) = (settle(call).value as ReadableArray).toArrayList()

  /**
   * Each call builds a fresh request and map, so every returned DataItem keeps its own payload
   * even when several share a path. The stub's task is already complete, so result returns at
   * once.
   */
  private fun queuedAction(path: String, payload: String) = Wearable.getDataClient(app).putDataItem(
    PutDataMapRequest.create(path).apply { dataMap.putByteArray("payload", payload.toByteArray()) }.asPutDataRequest(),
  ).result

  @Test
  fun phoneToWatchPutsUrgentItemsAndSendsBodies() {
    launchMain()
    assertEquals(true, settleOffMain { wear.pushSnapshot("""{"unread":3}""", it) }.value)
    assertEquals(true, settleOffMain { wear.pushEntitlements("""{"pro":true}""", it) }.value)
    for ((path, json) in mapOf("/mitavex/snapshot" to """{"unread":3}""", "/mitavex/entitlements" to """{"pro":true}""")) {
      // The !! fails unless the bridge wrote exactly this path, because the stub keys items by URI
      // path alone.
      val item = Wearable.dataItems[path]!!
      assertTrue(item.isUrgent)
      assertEquals(json, DataMapItem.fromDataItem(item).dataMap.getString("json"))
      // getLong returns 0 for a missing key, so this check also proves that ts was written.
      assertTrue(DataMapItem.fromDataItem(item).dataMap.getLong("ts") > 0)
    }
    // With no connected node, replyBody must still resolve true while sending nothing.
    assertEquals(true, settleOffMain { wear.replyBody("m1", "Thanks", it) }.value)
    assertTrue(Wearable.sentMessages.isEmpty())
    // The stub's sendMessage fails for any node id that is not in this list.
    Wearable.connectedNodes.add(Node("watch-1"))
    assertEquals(true, settleOffMain { wear.replyBody("m1", "Thanks", it) }.value)
    // single() fails unless exactly one message reached watch-1, which also proves the first
    // replyBody sent nothing.
    val sent = Wearable.sentMessages["watch-1"]!!.single()
    assertEquals("/mitavex/body", sent.path)
    assertEquals("""{"messageId":"m1","text":"Thanks"}""", String(sent.data))
  }

  @Test
  fun watchActionsAreStoredAndEmittedOthersDropped() {
    launchMain()
    // Robolectric creates the service directly, and the test then calls its callbacks itself.
    val listener = Robolectric.buildService(MitavexWearListenerService::class.java).create().get()
    listener.onMessageReceived(MessageEvent("/mitavex/action", """{"type":"archive","emailId":"e1","extra":null}""".toByteArray()))
    // The expected map has no extra key, so a field that is JSON null must be dropped rather than
    // forwarded.
    val archive = mapOf("type" to "archive", "emailId" to "e1")
    assertEquals(listOf(archive), jsEvents("watch.action"))
    // An action message is both emitted to JS and queued. The second drain being empty shows that
    // draining clears the queue.
    assertEquals(listOf(archive), drain { wear.drainQueue(it) })
    assertTrue(drain { wear.drainQueue(it) }.isEmpty())
    // Of these four events only the first should survive. A TYPE_DELETED event, another path, and
    // a payload that is not JSON are all expected to be skipped without throwing.
    listener.onDataChanged(
      DataEventBuffer(
        listOf(
          DataEvent(DataEvent.TYPE_CHANGED, queuedAction("/mitavex/queued-action", """{"type":"delete","emailId":"e2"}""")),
          DataEvent(DataEvent.TYPE_DELETED, queuedAction("/mitavex/queued-action", """{"type":"gone"}""")),
          DataEvent(DataEvent.TYPE_CHANGED, queuedAction("/mitavex/other", """{"type":"other"}""")),
          DataEvent(DataEvent.TYPE_CHANGED, queuedAction("/mitavex/queued-action", "not json")),
        ),
      ),
    )
    // A message on a non-action path, and an action body that is a JSON array rather than an
    // object, must both be ignored.
    listener.onMessageReceived(MessageEvent("/mitavex/snapshot", """{"type":"snapshot"}""".toByteArray()))
    listener.onMessageReceived(MessageEvent("/mitavex/action", "[1]".toByteArray()))
    val delete = mapOf("type" to "delete", "emailId" to "e2")
    assertEquals(listOf(delete), drain { wear.drainQueue(it) })
    // Queued data-item actions are emitted to JS as watch.action too, after the earlier archive,
    // so the order of emission is kept.
    assertEquals(listOf(archive, delete), jsEvents("watch.action"))
  }

  @Test
  fun sharedTextIsCapturedAndIntentRewrittenToShareLink() {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, "Look at this").putExtra(Intent.EXTRA_SUBJECT, "Link")
    // Launching with ACTION_SEND should make MainActivity queue the share and swap its own intent
    // for an ACTION_VIEW of the share link.
    val main = launchMain(send).get()
    assertEquals(Intent.ACTION_VIEW, main.intent.action)
    assertEquals(Uri.parse("app.mitavex://share"), main.intent.data)
    // The keys come from EXTRA_TEXT, EXTRA_SUBJECT and the intent's type. A text share yields no
    // uri key.
    val item = mapOf("text" to "Look at this", "subject" to "Link", "mimeType" to "text/plain")
    assertEquals(listOf(item), drain { share.drainQueue(it) })
    assertTrue(drain { share.drainQueue(it) }.isEmpty())
  }

  @Test
  fun sharedStreamsArriveThroughOnNewIntentLauncherIntentIsLeftAlone() {
    // The package's launcher intent carries ACTION_MAIN. It must reach the activity unchanged and
    // queue nothing.
    val main = launchMain(app.packageManager.getLaunchIntentForPackage(app.packageName))
    assertEquals(Intent.ACTION_MAIN, main.get().intent.action)
    assertTrue(drain { share.drainQueue(it) }.isEmpty())
    val images = arrayListOf(Uri.parse("content://media/images/1"), Uri.parse("content://media/images/2"))
    // newIntent calls onNewIntent on the running activity, and the stubbed ReactActivity passes it
    // on to the context's activity event listeners.
    main.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images))
    assertEquals(Uri.parse("app.mitavex://share"), main.get().intent.data)
    assertEquals(images.map { mapOf("uri" to "$it", "mimeType" to "image/*") }, drain { share.drainQueue(it) })
  }
}
