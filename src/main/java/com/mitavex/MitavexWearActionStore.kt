/*
 * Keeps a queue of payload maps as one JSON array string in private SharedPreferences. append
 * reads the stored array, adds the payload at the end and writes it back. drain reads the array,
 * removes the key, then turns each element back into a plain map. Both run under the same lock, so
 * within one process a payload appended during a drain is never lost by an overlapping
 * read-modify-write.
 */
package com.mitavex

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * SharedPreferences-backed queue of Wear-originated action payloads
 * awaiting drain.
 */
object MitavexWearActionStore {
    private const val PREFS = "mitavex_wear_action_queue"
    private const val KEY = "queue"
    private val lock = Any()

    @JvmStatic
    @Throws(JSONException::class)
    fun append(context: Context, payload: Map<String, Any?>) {
        synchronized(lock) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing key reads as "[]", so the first append starts from an empty array.
            val array = JSONArray(prefs.getString(KEY, "[]"))
            array.put(JSONObject(payload))
            prefs.edit().putString(KEY, array.toString()).apply()
        }
    }

    /** Returns and clears the queue, oldest first. */
    @JvmStatic
    @Throws(JSONException::class)
    fun drain(context: Context): List<Map<String, Any?>> = synchronized(lock) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val array = JSONArray(prefs.getString(KEY, "[]"))
        // apply writes to disk in the background, but later reads in this process already see the
        // key gone.
        prefs.edit().remove(KEY).apply()
        val out = ArrayList<Map<String, Any?>>(array.length())
        for (i in 0 until array.length()) {
            out.add(jsonObjectToMap(array.getJSONObject(i)))
        }
        out
    }

    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = obj.get(key)
            map[key] = when (value) {
                is JSONObject -> jsonObjectToMap(value)
                is JSONArray -> jsonArrayToList(value)
                // The JSONObject.NULL sentinel becomes Kotlin null, and nested objects and arrays
                // are converted recursively, so callers get only maps, lists and plain values.
                JSONObject.NULL -> null
                else -> value
            }
        }
        return map
    }

    /**
     * Keeps element order, so {"a":[1,null]} becomes a map holding the list [1, null].
     */
    internal fun jsonArrayToList(arr: JSONArray): List<Any?> {
        val list = ArrayList<Any?>(arr.length())
        for (i in 0 until arr.length()) {
            val v = arr.get(i)
            list.add(
                when (v) {
                    is JSONObject -> jsonObjectToMap(v)
                    is JSONArray -> jsonArrayToList(v)
                    JSONObject.NULL -> null
                    else -> v
                },
            )
        }
        return list
    }
}
