package com.mitavex

import android.content.Context
import android.util.Log

// SharedPreferences-backed engagement marks; prefs faults are swallowed and logged at debug level.
internal object MitavexNotificationEngagementStore {
  private const val PREFS = "mitavex_notification_engagements"
  private const val TAG = "MitavexNotifEngage"

  // How long a mark suppresses the matching notification.
  private const val TTL_MS = 5 * 60 * 1000L

  fun mark(context: Context, accountId: String, emailId: String, nowMs: Long = System.currentTimeMillis()) {
    runCatching {
      val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // apply() writes asynchronously, but the in-memory prefs update at once, so prune already
      // sees this mark.
      prefs.edit().putLong(key(accountId, emailId), nowMs).apply()
      // Lazily reap expired entries so the store can't grow without bound.
      prune(context, nowMs)
    }.onFailure { Log.d(TAG, "mark failed: ${it.message}") }
  }

  fun shouldSuppress(
    context: Context,
    accountId: String,
    emailId: String,
    nowMs: Long = System.currentTimeMillis()
  ): Boolean {
    // Fail open: any SharedPreferences error returns false.
    return runCatching {
      val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val marked = prefs.getLong(key(accountId, emailId), -1L)
      // -1 means never marked. runCatching is inline, so this return exits shouldSuppress.
      if (marked < 0) return false
      // Exactly TTL still suppresses. A mark at 0 suppresses at now = 300000 but not at 300001.
      if (nowMs - marked > TTL_MS) {
        // Expired marks are removed when read, as well as by prune.
        prefs.edit().remove(key(accountId, emailId)).apply()
        false
      } else {
        true
      }
    }.onFailure { Log.d(TAG, "shouldSuppress failed: ${it.message}") }.getOrDefault(false)
  }

  private fun prune(context: Context, nowMs: Long) {
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    var dirty = false
    for ((storedKey, value) in prefs.all) {
      // Values that are not Longs are skipped and never pruned.
      val marked = value as? Long ?: continue
      if (nowMs - marked > TTL_MS) {
        editor.remove(storedKey)
        dirty = true
      }
    }
    if (dirty) editor.apply()
  }

  private fun key(accountId: String, emailId: String): String = "$accountId|$emailId"
}
