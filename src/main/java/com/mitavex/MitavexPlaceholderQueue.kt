/*
 * Keeps a deduplicated queue of mail placeholder rows in SharedPreferences; native code fills it
 * and JS empties it. The static enqueue and the module's drainQueue each read the whole JSON
 * array, change it and write it back, all inside the same companion lock. Because of that lock, a
 * push arriving during a drain cannot be lost or drained twice within this process. Rows survive
 * process death because every write is committed synchronously.
 */
package com.mitavex

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray
import org.json.JSONObject

/**
 * Placeholder rows for mail that a push announced before JS has synced it.
 * [MitavexNewMailService] queues them through [enqueue]; JS takes them through [drainQueue].
 *
 * The queue is a JSON array kept in SharedPreferences.
 */
class MitavexPlaceholderQueue(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = MODULE_NAME

  /** Resolves the queued rows, oldest first, and clears them. */
  @ReactMethod
  fun drainQueue(promise: Promise) {
    // Any parse or bridge failure, including a corrupted stored string, rejects with DRAIN_FAILED.
    // The stored queue is left intact in that case, because removal only happens after every row
    // was converted.
    try {
      val arr = Arguments.createArray()
      synchronized(lock) {
        val prefs = reactContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(prefs.getString(KEY, "[]"))
        for (i in 0 until queue.length()) {
          val row = queue.getJSONObject(i)
          val map = Arguments.createMap()
          for (key in row.keys()) {
            // Every JSON number becomes a double, so a sentAtMs of 1700000000000 reaches JS as
            // 1.7E12; every other value is sent as its string form.
            when (val value = row.get(key)) {
              is Number -> map.putDouble(key, value.toDouble())
              else -> map.putString(key, value.toString())
            }
          }
          arr.pushMap(map)
        }
        // commit runs synchronously inside the lock, so the removal is on disk before enqueue can
        // append again.
        prefs.edit().remove(KEY).commit()
      }
      promise.resolve(arr)
    } catch (err: Throwable) {
      promise.reject("DRAIN_FAILED", err.message, err)
    }
  }

  companion object {
    const val MODULE_NAME = "MitavexPlaceholderQueue"
    private const val PREFS = "mitavex_placeholder_queue"
    private const val KEY = "queue"
    /**
     * Shared by every module instance and by the static enqueue; it only serialises callers within
     * one process.
     */
    private val lock = Any()

    /**
     * Queues a row; the body is its subject. Returns false when a row for the same accountId and
     * emailId is already queued (a re-delivered push) or the queue could not be written.
     */
    @JvmStatic
    fun enqueue(
      context: Context,
      accountId: String,
      emailId: String,
      threadId: String,
      senderName: String?,
      senderEmail: String?,
      body: String?,
      preview: String?,
      sentAtMs: Long,
    ): Boolean = synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val queue = JSONArray(prefs.getString(KEY, "[]"))
      // Linear duplicate scan over every queued row: a second push for the same account and email
      // adds nothing, even when its other fields differ.
      for (i in 0 until queue.length()) {
        val row = queue.getJSONObject(i)
        if (row.getString("accountId") == accountId && row.getString("emailId") == emailId) return false
      }
      // put with a null value leaves the key out.
      queue.put(
        JSONObject()
          .put("accountId", accountId)
          .put("emailId", emailId)
          .put("threadId", threadId)
          .put("senderName", senderName)
          .put("senderEmail", senderEmail)
          .put("subject", body)
          .put("preview", preview)
          .put("sentAtMs", sentAtMs),
      )
      // The commit result is the function's return value, so false also covers a failed disk
      // write.
      prefs.edit().putString(KEY, queue.toString()).commit()
    }
  }
}
