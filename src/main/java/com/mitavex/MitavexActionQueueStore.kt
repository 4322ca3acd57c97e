package com.mitavex

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persistent queue of notification action events, kept in SharedPreferences.
 *
 * [MitavexNotificationActionEmitter.persistOrEmit] appends every action here
 * before any live emit, so actions tapped while no React instance is running
 * stay available through [list], [ack] and [drain].
 *
 * Events are JSON-serialisable maps of primitives (one level of nested map):
 *   { instanceId, actionId, identifier, data, replyText? }
 */
// SharedPreferences-backed queue; `commit()` reports persistence faults up.
internal object MitavexActionQueueStore {
  private const val PREFS_NAME = "mitavex.notification.action.queue"
  private const val KEY = "pending"

  /** Appends an event. Returns `false` if it could not be durably persisted. */
  @Throws(JSONException::class)
  fun append(context: Context, payload: Map<String, Any?>): Boolean =
    synchronized(this) {
      val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      val existing = prefs.getString(KEY, null)
      val arr =
        if (existing.isNullOrEmpty()) JSONArray() else runCatching { JSONArray(existing) }.getOrElse { JSONArray() }
      arr.put(toJson(payload))
      // commit() writes synchronously and returns false if the write failed; append returns that
      // result.
      prefs.edit().putString(KEY, arr.toString()).commit()
    }

  /** Snapshot of all queued events (newest last). */
  fun list(context: Context): List<Map<String, Any?>> = synchronized(this) {
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // runCatching is inline, so these returns exit list directly: a missing or unparseable value
    // gives an empty list.
    val arr = runCatching { JSONArray(prefs.getString(KEY, null) ?: return emptyList()) }.getOrElse { return emptyList() }
    val out = ArrayList<Map<String, Any?>>(arr.length())
    for (i in 0 until arr.length()) {
      // Entries that are not JSON objects are skipped.
      val o = arr.optJSONObject(i) ?: continue
      out.add(fromJson(o))
    }
    out
  }

  /**
   * Acknowledges a single queued event by [instanceId]. Only the FIRST
   * matching occurrence is removed. Returns `false` if nothing matched or the
   * change could not be persisted.
   */
  fun ack(context: Context, instanceId: String): Boolean = synchronized(this) {
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val existing = prefs.getString(KEY, null) ?: return false
    val arr = runCatching { JSONArray(existing) }.getOrElse { return false }
    val kept = JSONArray()
    var removed = false
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      // Only the first match is removed; later events with the same instanceId stay queued.
      if (!removed && o.optString("instanceId") == instanceId) {
        removed = true
        continue
      }
      kept.put(o)
    }
    if (removed) {
      val edit =
        if (kept.length() == 0) {
          prefs.edit().remove(KEY)
        } else {
          prefs.edit().putString(KEY, kept.toString())
        }
      if (!edit.commit()) return false
    }
    removed
  }

  fun drain(context: Context): List<Map<String, Any?>> = synchronized(this) {
    // The lock is re-entrant, so list runs under the same lock and no append can land between the
    // read and the clear.
    val all = list(context)
    if (all.isNotEmpty()) {
      // The commit result is not checked, so if clearing fails, the same events can come back from
      // a later drain.
      context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY)
        .commit()
    }
    all
  }

  @Throws(JSONException::class)
  private fun toJson(map: Map<String, Any?>): JSONObject {
    val obj = JSONObject()
    for ((k, v) in map) {
      when (v) {
        // Null values are left out; the key is absent from the stored object.
        null -> {}
        is Map<*, *> -> obj.put(k, JSONObject().apply {
          for ((dk, dv) in v) {
            // Inside a nested map, non-String keys and null values are dropped.
            if (dk is String && dv != null) put(dk, dv)
          }
        })
        else -> obj.put(k, v)
      }
    }
    return obj
  }

  private fun fromJson(obj: JSONObject): Map<String, Any?> {
    val map = HashMap<String, Any?>()
    for (key in obj.keys()) {
      val value = obj.opt(key)
      map[key] =
        when (value) {
          // Only one level of nesting is converted back to a map.
          is JSONObject -> HashMap<String, Any?>().apply {
            for (nestedKey in value.keys()) {
              // Nested values come back as the JSON parser's types, e.g. Integer or Long rather
              // than the type that was put in.
              put(nestedKey, value.opt(nestedKey))
            }
          }
          else -> value
        }
    }
    return map
  }
}
