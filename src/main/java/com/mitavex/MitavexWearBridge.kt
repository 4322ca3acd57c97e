/*
 * Connects the phone-side JS app and paired watches over the Wearable Data Layer in both
 * directions. Outbound, JS pushes snapshot and entitlements JSON as urgent data items at fixed
 * paths, and sends reply bodies as messages to every connected node; each call blocks on its task
 * with a timeout and then settles the JS promise. Inbound, persistOrEmit always appends a watch
 * action to MitavexWearActionStore and, only when a React instance is active, also emits it live;
 * drainQueue later returns what was stored. toWritableMap converts the Kotlin maps into React maps
 * for both the drain and the live emit.
 */
package com.mitavex

import android.content.Context
import android.util.Log

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * RN bridge module — exposes Watch surface to JS.
 *
 *   - `pushSnapshot(json)`          — write a new snapshot to DataLayer
 *   - `pushEntitlements(json)`      — write entitlements to DataLayer
 *   - `drainQueue()`                — returns queued watch actions
 *   - `replyBody(messageId, text)`  — send a body to every connected node
 *
 * Watch→phone actions land via [MitavexWearListenerService]. Each action
 * is appended to [MitavexWearActionStore] for later `drainQueue()`, and
 * also emitted as a `watch.action` RN event when JS is running.
 */
class MitavexWearBridge(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun drainQueue(promise: Promise) {
        try {
            // Each stored action becomes one map in the resolved array, so an empty store resolves
            // an empty array; anything thrown while draining or converting rejects with
            // DRAIN_FAILED.
            val list = MitavexWearActionStore.drain(reactContext)
            val arr = Arguments.createArray()
            for (action in list) {
                arr.pushMap(toWritableMap(action))
            }
            promise.resolve(arr)
        } catch (err: Throwable) {
            promise.reject("DRAIN_FAILED", err.message, err)
        }
    }

    @ReactMethod
    fun pushSnapshot(snapshotJson: String, promise: Promise) {
        try {
            val req = PutDataMapRequest.create(PATH_SNAPSHOT).apply {
                dataMap.putString("json", snapshotJson)
                // The timestamp makes each request differ, so pushing identical JSON twice still
                // changes the data item and reaches listeners.
                dataMap.putLong("ts", System.currentTimeMillis())
            }.asPutDataRequest().setUrgent()
            val task = Wearable.getDataClient(reactContext).putDataItem(req)
            // Blocks this call for up to 5 seconds; a timeout or a failed put throws and rejects
            // the promise with PUSH_FAILED.
            Tasks.await(task, 5, TimeUnit.SECONDS)
            promise.resolve(true)
        } catch (err: Throwable) {
            promise.reject("PUSH_FAILED", err.message, err)
        }
    }

    @ReactMethod
    fun pushEntitlements(entitlementsJson: String, promise: Promise) {
        try {
            val req = PutDataMapRequest.create(PATH_ENTITLEMENTS).apply {
                dataMap.putString("json", entitlementsJson)
                dataMap.putLong("ts", System.currentTimeMillis())
            }.asPutDataRequest().setUrgent()
            val task = Wearable.getDataClient(reactContext).putDataItem(req)
            Tasks.await(task, 5, TimeUnit.SECONDS)
            promise.resolve(true)
        } catch (err: Throwable) {
            promise.reject("PUSH_ENTITLEMENTS_FAILED", err.message, err)
        }
    }

    @ReactMethod
    fun replyBody(messageId: String, text: String, promise: Promise) {
        try {
            val payload = JSONObject().apply {
                put("messageId", messageId)
                put("text", text)
            }.toString().toByteArray(Charsets.UTF_8)

            val nodeClient = Wearable.getNodeClient(reactContext)
            val msgClient = Wearable.getMessageClient(reactContext)
            // A failure or timeout in the node lookup rejects the whole call; with no connected
            // nodes nothing is sent and the promise still resolves true.
            val nodes = Tasks.await(nodeClient.connectedNodes, 3, TimeUnit.SECONDS)
            for (node in nodes) {
                // Send failures are swallowed per node, so one unreachable watch does not stop the
                // others, and the promise resolves true even if every send failed.
                runCatching {
                    Tasks.await(msgClient.sendMessage(node.id, PATH_BODY, payload), 3, TimeUnit.SECONDS)
                }
            }
            promise.resolve(true)
        } catch (err: Throwable) {
            promise.reject("REPLY_BODY_FAILED", err.message, err)
        }
    }

    // RN eventemitter stubs
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    companion object {
        const val MODULE_NAME = "MitavexWearBridge"
        const val EVENT_NAME = "watch.action"
        /**
         * These paths must agree with the watch side; the listener service matches the snapshot
         * path as a string literal.
         */
        const val PATH_SNAPSHOT = "/mitavex/snapshot"
        const val PATH_ENTITLEMENTS = "/mitavex/entitlements"
        const val PATH_BODY = "/mitavex/body"

        @JvmStatic
        fun persistOrEmit(context: Context, payload: Map<String, Any?>) {
            // Storing and emitting are wrapped separately, so a failed append still lets the live
            // emit run and the reverse; the append comes first and always runs.
            runCatching { MitavexWearActionStore.append(context, payload) }
            runCatching {
                // A missing application, host or context ends this block quietly without logging;
                // only thrown errors reach the debug log below.
                val rnApp = context.applicationContext as? ReactApplication ?: return@runCatching
                val host = rnApp.reactHost ?: return@runCatching
                val reactContext = host.currentReactContext ?: return@runCatching
                // When JS is running, the action is both stored and emitted, so a later drainQueue
                // also returns it.
                if (reactContext.hasActiveReactInstance()) {
                    reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(EVENT_NAME, toWritableMap(payload))
                }
            }.onFailure { err ->
                Log.d("MitavexWear", "live emit skipped: ${err.message}")
            }
        }

        private fun toWritableMap(p: Map<String, Any?>): WritableMap {
            val map = Arguments.createMap()
            for ((k, vAny) in p) {
                // Null map values are dropped, so the key is absent in JS, while nulls inside
                // lists are kept as null entries.
                val v = vAny ?: continue
                when (v) {
                    is String -> map.putString(k, v)
                    is Boolean -> map.putBoolean(k, v)
                    is Int -> map.putInt(k, v)
                    is Long -> map.putDouble(k, v.toDouble())
                    is Double -> map.putDouble(k, v)
                    is Float -> map.putDouble(k, v.toDouble())
                    is Map<*, *> -> @Suppress("UNCHECKED_CAST") map.putMap(k, toWritableMap(v as Map<String, Any?>))
                    is List<*> -> {
                        val arr = Arguments.createArray()
                        for (item in v) {
                            // A list nested directly inside a list has no branch here and is sent
                            // as its toString text.
                            when (item) {
                                null -> arr.pushNull()
                                is String -> arr.pushString(item)
                                is Boolean -> arr.pushBoolean(item)
                                is Int -> arr.pushInt(item)
                                is Long -> arr.pushDouble(item.toDouble())
                                is Double -> arr.pushDouble(item)
                                is Float -> arr.pushDouble(item.toDouble())
                                is Map<*, *> -> @Suppress("UNCHECKED_CAST") arr.pushMap(toWritableMap(item as Map<String, Any?>))
                                else -> arr.pushString(item.toString())
                            }
                        }
                        map.putArray(k, arr)
                    }
                    else -> map.putString(k, v.toString())
                }
            }
            return map
        }
    }
}
