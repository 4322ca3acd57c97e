/*
 * Turns an incoming share-sheet intent into item maps and parks them in a static list until JS
 * collects them. handleIntent appends under the list's own monitor, and drainQueue copies then
 * clears under the same monitor. Items captured while a drain runs therefore land in the next
 * drain instead of being lost. Being static, the list outlives any one module instance but not the
 * process.
 */
package com.mitavex

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * Share-sheet intake. [handleIntent] captures what an ACTION_SEND / ACTION_SEND_MULTIPLE intent
 * carries; JS takes the captured items through [drainQueue].
 *
 * MainActivity hands intents over without a Context, so items are held in memory.
 */
class MitavexShareIntakeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = MODULE_NAME

  /** Resolves the captured items, oldest first, and clears them. */
  @ReactMethod
  fun drainQueue(promise: Promise) {
    val arr = Arguments.createArray()
    synchronized(pending) {
      // Each captured map is handed to JS once and then dropped from the list.
      pending.forEach { arr.pushMap(it) }
      pending.clear()
    }
    promise.resolve(arr)
  }

  companion object {
    const val MODULE_NAME = "MitavexShareIntake"
    private val pending = ArrayList<WritableMap>()

    /**
     * Captures a share: the text (with its subject) as one item and each stream Uri as one item,
     * each with the intent's MIME type. Returns how many items it captured, 0 for any other intent.
     */
    @JvmStatic
    fun handleIntent(intent: Intent?): Int {
      // ACTION_SEND carries at most one stream, so a missing one becomes an empty list.
      // ACTION_SEND_MULTIPLE with no stream list also yields an empty list.
      val streams = when (intent?.action) {
        Intent.ACTION_SEND ->
          listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
          IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else -> return 0
      }
      val items = ArrayList<WritableMap>()
      // Text and streams are independent: a send with text and two Uris yields three items, text
      // first. A send with neither captures nothing and returns 0.
      intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { text ->
        items += Arguments.createMap().apply {
          putString("text", text.toString())
          intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { putString("subject", it) }
          putString("mimeType", intent.type)
        }
      }
      for (uri in streams) {
        items += Arguments.createMap().apply {
          putString("uri", uri.toString())
          putString("mimeType", intent.type)
        }
      }
      synchronized(pending) { pending.addAll(items) }
      return items.size
    }
  }
}
