/*
 * Reports whether this app is the device's default mail handler and opens the system default-apps
 * settings screen, exposed to JS as two promise methods. Both methods always resolve with a
 * Boolean and never reject: any thrown error becomes `false`.
 */
package com.mitavex

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MitavexDefaultMailerModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun isDefaultMailer(promise: Promise) {
        // Errors from the package manager lookup resolve `false` rather than rejecting, so JS sees
        // "not default" on failure.
        try {
            promise.resolve(checkIsDefault())
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun makeDefaultMailer(promise: Promise) {
        try {
            promise.resolve(openDefaultAppsSettings())
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    private fun checkIsDefault(): Boolean {
        val appContext = reactContext.applicationContext
        val pkg = appContext.packageName
        // A `mailto:` SENDTO intent is the probe: whichever activity resolves for it is treated as
        // the mail default.
        val probe = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
        }
        // With no default chosen among several mail apps, the result can be a system chooser
        // activity, whose package differs from ours, so this yields `false`.
        val resolved = appContext.packageManager.resolveActivity(probe, 0)
        val activityPkg = resolved?.activityInfo?.packageName ?: return false
        return activityPkg == pkg
    }

    private fun openDefaultAppsSettings(): Boolean {
        val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).apply {
            // NEW_TASK is needed because the fallback below may be the application context, which
            // cannot start an activity otherwise.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val ctx = reactApplicationContext.currentActivity
            ?: reactApplicationContext.applicationContext
        return try {
            ctx.startActivity(intent)
            // `true` only means the settings screen was launched, not that the user changed the
            // default.
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    companion object {
        const val MODULE_NAME = "MitavexDefaultMailer"
    }
}
