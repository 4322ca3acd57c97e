/*
 * Carries notification action taps to JS and lets JS read back the ones it missed. `persistOrEmit`
 * gives every payload an `instanceId`, appends it to `MitavexActionQueueStore`, and then emits it
 * as `EVENT_NAME` only if a React instance is already active. Events emitted live stay in the
 * queue, so JS sees them both ways and can match them by `instanceId` before calling
 * `ackProcessedAction`. `listQueue`, `ackProcessedAction` and `drainQueue` wrap the store's
 * methods and turn results into bridge arrays through `toWritableMap`.
 */
package com.mitavex

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.UUID

/**
 * Bridge module through which notification action taps reach JS.
 *
 * Every event is persisted to a SharedPreferences queue
 * ([MitavexActionQueueStore]) first and then, if a React instance is active,
 * also emitted live as [EVENT_NAME]. JS can list, acknowledge or drain the
 * persisted queue.
 */
class MitavexNotificationActionEmitter(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = MODULE_NAME

    /**
     * Empty because native code emits regardless of listener count; the method must still exist
     * for NativeEventEmitter.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Required by NativeEventEmitter.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required by NativeEventEmitter.
    }

    /** Returns every persisted, not-yet-acknowledged queued event. */
    @ReactMethod
    fun listQueue(promise: Promise) {
        try {
            // The store returns an empty list when nothing is stored or the JSON cannot be parsed,
            // so this resolves `[]` in those cases.
            val events = MitavexActionQueueStore.list(reactContext)
            val arr: WritableArray = Arguments.createArray()
            for (event in events) {
                arr.pushMap(toWritableMap(event))
            }
            promise.resolve(arr)
        } catch (throwable: Throwable) {
            promise.reject("LIST_FAILED", throwable.message, throwable)
        }
    }

    /** Removes the first queued event carrying [instanceId]. */
    @ReactMethod
    fun ackProcessedAction(instanceId: String, promise: Promise) {
        try {
            // The Boolean from `ack` is ignored: the promise resolves `null` whether or not a
            // match was found and persisted.
            MitavexActionQueueStore.ack(reactContext, instanceId)
            promise.resolve(null)
        } catch (throwable: Throwable) {
            promise.reject("ACK_FAILED", throwable.message, throwable)
        }
    }

    /** Returns and removes every persisted event. */
    @ReactMethod
    fun drainQueue(promise: Promise) {
        try {
            // `drain` reads the whole queue and then clears the key; the result of that clearing
            // commit is not checked here.
            val events = MitavexActionQueueStore.drain(reactContext)
            val arr: WritableArray = Arguments.createArray()
            for (event in events) {
                arr.pushMap(toWritableMap(event))
            }
            promise.resolve(arr)
        } catch (throwable: Throwable) {
            promise.reject("DRAIN_FAILED", throwable.message, throwable)
        }
    }

    @ReactMethod
    fun cancelMailNotification(emailId: String, accountId: String) {
        try {
            // The tag and id must equal those the notification was posted with. For accountId "a"
            // and emailId "e", the id is the hash of "mail|a|e" and the tag is "mail:e".
            val notifId = "mail|$accountId|$emailId".hashCode()
            NotificationManagerCompat.from(reactContext).cancel("mail:$emailId", notifId)
        } catch (throwable: Throwable) {
            Log.d("MitavexNotifAction", "cancelMailNotification failed: ${throwable.message}")
        }
    }

    companion object {
        const val MODULE_NAME = "MitavexNotificationActionEmitter"
        const val EVENT_NAME = "notification.action"

        /** Persists [payload] durably, then opportunistically emits it live. */
        @JvmStatic
        fun persistOrEmit(context: Context, payload: Map<String, Any?>) {
            // Keeps a caller-supplied String `instanceId`; otherwise `+` builds a new map with a
            // random UUID and leaves the caller's map unchanged.
            val withId =
                if (payload["instanceId"] is String) {
                    payload
                } else {
                    payload + ("instanceId" to UUID.randomUUID().toString())
                }
            try {
                // A failed append is only logged, and the live emit below is still attempted.
                MitavexActionQueueStore.append(context, withId)
            } catch (throwable: Throwable) {
                Log.w("MitavexNotifAction", "queue append failed: ${throwable.message}")
            }
            // Live path: only when a React instance is already active. If not,
            // the event stays in the queue.
            try {
                val appCtx = context.applicationContext
                // Returns early when the application does not implement ReactApplication or has no
                // current React context. In that case the event exists only in the queue.
                val host = (appCtx as? ReactApplication)?.reactHost ?: return
                val rnContext = host.currentReactContext ?: return
                if (!rnContext.hasActiveReactInstance()) return
                rnContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(EVENT_NAME, toWritableMap(withId))
            } catch (throwable: Throwable) {
                Log.d("MitavexNotifAction", "live emit skipped: ${throwable.message}")
            }
        }

        /**
         * Converts each value by its runtime type and skips nulls. Longs and Floats become
         * doubles, so a Long 5 arrives in JS as 5.0. Nested maps recurse, and any other type is
         * sent as its `toString()`.
         */
        private fun toWritableMap(payload: Map<String, Any?>): WritableMap {
            val map = Arguments.createMap()
            for ((key, raw) in payload) {
                when (raw) {
                    null -> {}
                    is String -> map.putString(key, raw)
                    is Boolean -> map.putBoolean(key, raw)
                    is Int -> map.putInt(key, raw)
                    is Long -> map.putDouble(key, raw.toDouble())
                    is Double -> map.putDouble(key, raw)
                    is Float -> map.putDouble(key, raw.toDouble())
                    is Map<*, *> -> map.putMap(key, toWritableMap(raw as Map<String, Any?>))
                    else -> map.putString(key, raw.toString())
                }
            }
            return map
        }
    }
}
