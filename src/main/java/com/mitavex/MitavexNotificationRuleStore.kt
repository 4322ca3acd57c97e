package com.mitavex

import android.content.Context
import android.util.Log
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kotlin-side per-account notification rule store, so Kotlin code can decide
 * whether to deliver a notification without round-tripping into JS.
 *
 * Storage is a single JSON document keyed by accountId, persisted to
 * SharedPreferences.
 */
object MitavexNotificationRuleStore {
  /**
   * Minutes count from local midnight. An endMinutes above 1440 means the window runs into the
   * next day. For example, 22:00 to 07:00 is start 1320, end 1860.
   */
  data class TimeWindow(val startMinutes: Int, val endMinutes: Int, val kind: String)

  /**
   * The map keys use the JS day numbering, from 0 for Sunday to 6 for Saturday.
   */
  data class CompiledSchedule(
    val timezone: String,
    val windowsByDayOfWeek: Map<Int, List<TimeWindow>>,
  )

  data class Rule(
    val accountId: String,
    val templateId: String,
    val toneId: String,
    val customSchedule: CompiledSchedule?,
    val customToneVersion: String?,
    val accentColor: String?,
    val updatedAtMs: Long,
  )

  private const val PREF_FILE = "mitavex_notification_rules"
  private const val KEY_RULES = "rules"
  private const val TAG = "MitavexPushRules"

  fun get(context: Context, accountId: String): Rule? {
    val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_RULES, null) ?: return null
    return try {
      val root = JSONObject(raw)
      val entry = root.optJSONObject(accountId) ?: return null
      decode(accountId, entry)
    } catch (t: Throwable) {
      Log.w(TAG, "rule decode failed accountId=$accountId err=${t.message}")
      null
    }
  }

  /**
   * Same as [shouldNotify] but looks up the rule first. No rule → `true`
   * (fail open).
   */
  fun shouldNotifyForAccount(context: Context, accountId: String, nowUtcMs: Long = System.currentTimeMillis()): Boolean {
    val rule = get(context, accountId) ?: return true
    return shouldNotify(rule, nowUtcMs)
  }

  /**
   * Decide whether a notification should be delivered for the given rule
   * at the given instant.
   *
   * Short version:
   *   - `"always"` template → always show.
   *   - No custom schedule → always show.
   *   - Otherwise: any applicable quiet window blocks; allow windows
   *     (when any are configured for the current day) are a restrictive
   *     whitelist; if no allow-windows exist for current day, permissive.
   *
   * Cross-midnight quiet windows also apply to the early part of the
   * following day.
   */
  internal fun shouldNotify(rule: Rule, nowUtcMs: Long): Boolean {
    if (rule.templateId == "always") return true
    val sched = rule.customSchedule ?: return true
    if (sched.windowsByDayOfWeek.isEmpty()) return true

    // An unknown or malformed zone id falls back to the device zone instead of failing.
    val zone = try {
      ZoneId.of(sched.timezone)
    } catch (_: Throwable) {
      ZoneId.systemDefault()
    }
    val local: ZonedDateTime = Instant.ofEpochMilli(nowUtcMs).atZone(zone)
    val today = jsDayOfWeek(local.dayOfWeek)
    val minutes = local.hour * 60 + local.minute

    val todayWindows = sched.windowsByDayOfWeek[today] ?: emptyList()
    // This gives the previous day with wraparound, so Sunday 0 maps to Saturday 6.
    val yesterdayWindows = sched.windowsByDayOfWeek[(today + 6) % 7] ?: emptyList()

    // Spillover from yesterday into today.
    for (w in yesterdayWindows) {
      if (w.endMinutes <= 1440) continue
      val yesterdayEnd = w.endMinutes - 1440
      // With yesterday's quiet window at 1320..1860, yesterdayEnd is 420, so today is blocked
      // before 07:00. Allow windows from yesterday never carry over.
      if (minutes < yesterdayEnd && w.kind == "quiet") return false
    }

    var hasAllow = false
    var inAllow = false
    for (w in todayWindows) {
      // A window that crosses midnight covers only its start through the end of today here.
      val inW = if (w.endMinutes <= 1440) {
        minutes >= w.startMinutes && minutes < w.endMinutes
      } else {
        minutes >= w.startMinutes
      }
      if (w.kind == "quiet") {
        // A matching quiet window wins over any allow window, whatever order they appear in.
        if (inW) return false
      } else if (w.kind == "allow") {
        hasAllow = true
        if (inW) inAllow = true
      }
    }
    if (!hasAllow) return true
    return inAllow
  }

  private fun decode(accountId: String, entry: JSONObject): Rule {
    // With no templateId, the default is "always", and the rule never blocks.
    val templateId = entry.optString("templateId", "always")
    val toneId = entry.optString("toneId", "standard")
    val updatedAtMs = entry.optLong("updatedAtMs", 0L)

    val scheduleJson = entry.optJSONObject("customSchedule")
    val schedule = if (scheduleJson != null) {
      val tz = scheduleJson.optString("timezone", "UTC")
      val wbd = scheduleJson.optJSONObject("windowsByDayOfWeek")
      val map = mutableMapOf<Int, List<TimeWindow>>()
      if (wbd != null) {
        val dayKeys = wbd.keys()
        while (dayKeys.hasNext()) {
          val dayStr = dayKeys.next()
          val day = dayStr.toIntOrNull() ?: continue
          val arr = wbd.optJSONArray(dayStr) ?: continue
          val windows = decodeWindows(arr)
          // Days with no valid windows are left out of the map, so they act as unrestricted.
          if (windows.isNotEmpty()) map[day] = windows
        }
      }
      CompiledSchedule(tz, map)
    } else {
      null
    }

    val custom = entry.optJSONObject("customTone")
    val customToneVersion = custom?.optString("customToneVersion")
    val customToneSafe = if (custom != null && customToneVersion != null && customToneVersion.isNotBlank()) {
      customToneVersion
    } else {
      null
    }

    val accentColorRaw = entry.optString("accentColor", "")
    val accentColor = if (accentColorRaw.isNotBlank()) accentColorRaw else null

    return Rule(
      accountId = accountId,
      templateId = templateId,
      toneId = toneId,
      customSchedule = schedule,
      customToneVersion = customToneSafe,
      accentColor = accentColor,
      updatedAtMs = updatedAtMs,
    )
  }

  private fun decodeWindows(arr: JSONArray): List<TimeWindow> {
    val out = mutableListOf<TimeWindow>()
    for (i in 0 until arr.length()) {
      val obj = arr.optJSONObject(i) ?: continue
      val start = obj.optInt("startMinutes", -1)
      val end = obj.optInt("endMinutes", -1)
      val kind = obj.optString("kind", "")
      // Windows missing startMinutes or endMinutes get -1 and are dropped here.
      if (start < 0 || end < 0) continue
      if (kind != "quiet" && kind != "allow") continue
      out += TimeWindow(start, end, kind)
    }
    return out
  }

  /** Convert java.time.DayOfWeek (MON=1..SUN=7) → JS (SUN=0..SAT=6). */
  internal fun jsDayOfWeek(java: DayOfWeek): Int = java.value % 7
}
