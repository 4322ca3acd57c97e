/*
 * Receives watch-to-phone actions either as direct messages on /mitavex/action or as changed data
 * items on /mitavex/queued-action. Each JSON payload is parsed into a nested map and handed to
 * MitavexWearBridge.persistOrEmit. Snapshot messages and every other path are ignored.
 */
package com.mitavex

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

import org.json.JSONArray
import org.json.JSONObject

class MitavexWearListenerService : WearableListenerService() {

    override fun onMessageReceived(event: MessageEvent) {
        when (event.path) {
            "/mitavex/action" -> handlePayload(event.data)
            "/mitavex/snapshot" -> { /* ignored */ }
        }
    }

    override fun onDataChanged(events: DataEventBuffer) {
        for (event in events) {
            // Deleted items are skipped, as are items at other paths and items without a payload
            // byte array.
            if (event.type != DataEvent.TYPE_CHANGED) continue
            val item = event.dataItem
            val path = item.uri.path ?: continue
            if (path != "/mitavex/queued-action") continue
            val map = DataMapItem.fromDataItem(item).dataMap
            val bytes = map.getByteArray("payload") ?: continue
            handlePayload(bytes)
        }
    }

    private fun handlePayload(bytes: ByteArray) {
        val jsonStr = bytes.decodeToString()
        // The bytes are decoded as UTF-8, and a payload that is not a JSON object is dropped
        // without logging.
        val obj = runCatching { JSONObject(jsonStr) }.getOrNull() ?: return
        val payload = jsonToMap(obj)
        MitavexWearBridge.persistOrEmit(applicationContext, payload)
    }

    private fun jsonToMap(obj: JSONObject): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        for (key in obj.keys()) {
            val value = obj.get(key)
            map[key] = when (value) {
                is JSONObject -> jsonToMap(value)
                is JSONArray -> MitavexWearActionStore.jsonArrayToList(value)
                // JSON nulls become Kotlin null, which toWritableMap later drops from the map;
                // other scalars keep the type org.json parsed them to.
                JSONObject.NULL -> null
                else -> value
            }
        }
        return map
    }
}
