/*
 * Keeps per-account notification rules sent from JavaScript as one JSON object string in
 * SharedPreferences, keyed by account id. putRule and removeRule each read, change and rewrite
 * that whole string while holding a shared lock, so two such calls cannot lose each other's edits.
 * putAll overwrites the string without reading it first. Each method settles its promise once,
 * resolving null on success.
 */
package com.mitavex

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject

/**
 * Bridge that lets the JS layer push per-account notification rules into a
 * Kotlin-readable store, read back by [MitavexNotificationRuleStore].
 *
 * Storage shape (JSON in SharedPreferences):
 *   { "<accountId>": { templateId, toneId, customSchedule?, customTone?, accentColor?, updatedAtMs? } }
 */
class MitavexNotificationRuleBridgeModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = MODULE_NAME

  @ReactMethod
  fun putRule(accountId: String, ruleJson: String, promise: Promise) {
    try {
      synchronized(LOCK) {
        val prefs =
          reactApplicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        val current = prefs.getString(KEY_RULES, null)
        val obj =
          if (current.isNullOrEmpty()) JSONObject()
          else
            try {
              JSONObject(current)
            } catch (t: Throwable) {
              // Stored text that is not valid JSON is replaced by an empty object, so earlier
              // rules are dropped when the new one is saved.
              JSONObject()
            }
        // A malformed ruleJson throws here, so the promise is rejected and nothing is written.
        obj.put(accountId, JSONObject(ruleJson))
        // apply() writes to disk in the background, so the promise can resolve before the write
        // finishes.
        prefs.edit().putString(KEY_RULES, obj.toString()).apply()
      }
      promise.resolve(null)
    } catch (t: Throwable) {
      promise.reject("E_PUT_RULE", t.message, t)
    }
  }

  @ReactMethod
  fun removeRule(accountId: String, promise: Promise) {
    try {
      synchronized(LOCK) {
        val prefs =
          reactApplicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        // This return leaves removeRule itself, so the resolve after the lock is skipped and the
        // promise is settled only once.
        val current = prefs.getString(KEY_RULES, null) ?: run {
          promise.resolve(null); return
        }
        if (current.isEmpty()) {
          promise.resolve(null)
          return
        }
        val obj =
          try {
            JSONObject(current)
          } catch (t: Throwable) {
            // Unlike putRule, unreadable stored data is left as it is rather than reset.
            promise.resolve(null)
            return
          }
        obj.remove(accountId)
        prefs.edit().putString(KEY_RULES, obj.toString()).apply()
      }
      promise.resolve(null)
    } catch (t: Throwable) {
      promise.reject("E_REMOVE_RULE", t.message, t)
    }
  }

  /**
   * Replace the entire rule map in one go.
   */
  @ReactMethod
  fun putAll(rulesJson: String, promise: Promise) {
    try {
      // Parsing and then re-serializing means only a valid JSON object is stored; other input is
      // rejected.
      val obj = JSONObject(rulesJson)
      reactApplicationContext
        .getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_RULES, obj.toString())
        .apply()
      promise.resolve(null)
    } catch (t: Throwable) {
      promise.reject("E_PUT_ALL", t.message, t)
    }
  }

  companion object {
    const val MODULE_NAME = "MitavexNotificationRuleBridge"
    /**
     * These must stay equal to the file and key that MitavexNotificationRuleStore reads.
     */
    private const val PREF_FILE = "mitavex_notification_rules"
    private const val KEY_RULES = "rules"
    /**
     * Only putRule and removeRule take this lock; putAll does not.
     */
    private val LOCK = Any()
  }
}
