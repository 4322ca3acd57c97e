/*
 * Handles taps on notification action buttons. It reads the extras from the intent, cancels the
 * notification the tap came from, and records engagement for mail notifications. It then builds a
 * payload with no `instanceId`, so `persistOrEmit` assigns a random one before queueing and
 * emitting it.
 */
package com.mitavex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

/**
 * Handles notification action taps: dismisses the notification, marks mail
 * engagement and hands the action to
 * [MitavexNotificationActionEmitter.persistOrEmit].
 */
class MitavexNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action id is ignored entirely: nothing is cancelled, marked or
        // queued.
        val actionId = intent.getStringExtra(EXTRA_ACTION_ID) ?: return
        // `hasExtra` is checked first because `getIntExtra`'s default of 0 could not be told apart
        // from a real id of 0.
        val notifId = if (intent.hasExtra(EXTRA_NOTIF_ID)) {
            intent.getIntExtra(EXTRA_NOTIF_ID, 0)
        } else {
            null
        }
        val notifTag = intent.getStringExtra(EXTRA_NOTIF_TAG)
        val identifier = intent.getStringExtra(EXTRA_NOTIF_IDENTIFIER) ?: ""
        val data: Bundle = intent.getBundleExtra(EXTRA_DATA) ?: Bundle()
        val kind: String? = data.getString("kind")
        val accountId: String? = data.getString("accountId")
        val emailId: String? = data.getString("emailId")
        // Null unless the tap came from an inline reply action carrying RemoteInput results under
        // `REPLY_INPUT_KEY`.
        val replyText: String? =
            RemoteInput.getResultsFromIntent(intent)
                ?.getCharSequence(REPLY_INPUT_KEY)
                ?.toString()

        // Dismiss the notification this button belongs to.
        if (notifId != null) {
            try {
                NotificationManagerCompat.from(context).cancel(notifTag, notifId)
            } catch (_: Throwable) {
                // Best-effort.
            }
        }

        // Marks only when `kind` is "mail" and both ids are present. The engagement store's
        // `shouldSuppress` then returns true for that pair for up to five minutes.
        if (kind == "mail" && accountId != null && emailId != null) {
            MitavexNotificationEngagementStore.mark(context, accountId, emailId)
        }

        val payload = HashMap<String, Any?>().apply {
            put("actionId", actionId)
            put("identifier", identifier)
            // The bundle is flattened to strings only, so numeric or boolean extras are dropped
            // from `data`.
            put("data", data.toStringMap())
            replyText?.let { put("replyText", it) }
        }
        // Durable persist + opportunistic live emit (see MitavexNotificationActionEmitter).
        MitavexNotificationActionEmitter.persistOrEmit(context, payload)
    }

    companion object {
        const val EXTRA_ACTION_ID = "mitavex.notification.actionId"
        const val EXTRA_NOTIF_ID = "mitavex.notification.notifId"
        const val EXTRA_NOTIF_TAG = "mitavex.notification.notifTag"
        const val EXTRA_NOTIF_IDENTIFIER = "mitavex.notification.identifier"
        const val EXTRA_DATA = "mitavex.notification.data"
        const val REPLY_INPUT_KEY = "reply_text"
    }
}

// Keeps only String and CharSequence values, as strings.
private fun Bundle.toStringMap(): Map<String, Any?> {
    // `getString` returns null for values that are not Strings, so CharSequence values are tried
    // next. For example, {"kind":"mail","n":3} becomes {"kind":"mail"}.
    val map = HashMap<String, Any?>()
    for (key in keySet()) {
        val str = getString(key)
        if (str != null) {
            map[key] = str
            continue
        }
        val chars = getCharSequence(key)
        if (chars != null) {
            map[key] = chars.toString()
        }
    }
    return map
}
