package com.mitavex.oauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.browser.customtabs.CustomTabsIntent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * Mitavex Android native module — wraps AppAuth with a PKCE authorization-code flow
 * presented in an Android Custom Tab.
 *
 * Module name: `MitavexOAuth`.
 *
 * `authorize` returns after launching the flow; the host `Promise` is resolved later from
 * `onActivityResult`.
 */
class MitavexOAuthModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  private var pendingPromise: Promise? = null
  private var pendingCodeVerifier: String? = null

  /**
   * Registered once for the module's lifetime; without it the Custom Tab result never reaches
   * onActivityResult and the promise never settles.
   */
  init {
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun authorize(config: ReadableMap, promise: Promise) {
    val activity = reactContext.currentActivity
      ?: return promise.reject(
        "no_activity",
        "MitavexOAuth.authorize: no current Activity — app is backgrounded",
      )

    // Only ONE in-flight authorize call per module — guard against double-tap.
    if (pendingPromise != null) {
      return promise.reject(
        "in_flight",
        "MitavexOAuth.authorize: another OAuth flow is already in flight",
      )
    }

    // Extract required fields. Missing-required-field is a JS bug — fail loud at the bridge
    // boundary.
    val authEndpoint = config.getString("authorizationEndpoint")
      ?: return promise.reject("invalid_config", "authorizationEndpoint is required")
    val tokenEndpoint = config.getString("tokenEndpoint")
      ?: return promise.reject("invalid_config", "tokenEndpoint is required")
    val clientId = config.getString("clientId")
      ?: return promise.reject("invalid_config", "clientId is required")
    val redirectUri = config.getString("redirectUri")
      ?: return promise.reject("invalid_config", "redirectUri is required")
    val scopes = readScopes(config)
      ?: return promise.reject("invalid_config", "scopes is required (string or array)")

    val serviceConfig = AuthorizationServiceConfiguration(
      Uri.parse(authEndpoint),
      Uri.parse(tokenEndpoint),
    )

    val builder = AuthorizationRequest.Builder(
      serviceConfig,
      clientId,
      "code", // response_type=code
      Uri.parse(redirectUri),
    )
      .setScopes(*scopes.toTypedArray())

    // Optional fields — provider-specific knobs come through additionalParameters.
    if (config.hasKey("additionalParameters") &&
      config.getType("additionalParameters") == ReadableType.Map
    ) {
      val extra = config.getMap("additionalParameters")
      if (extra != null) {
        val additionalParams = mutableMapOf<String, String>()
        val iterator = extra.keySetIterator()
        while (iterator.hasNextKey()) {
          val key = iterator.nextKey()
          // AppAuth's AuthorizationRequest.Builder exposes named setters for a subset of
          // OAuth params (setLoginHint / setPrompt / setUiLocales / setDisplay / setResponseMode);
          // we prefer the named setter when available, falling back to additionalParameters.
          val type = extra.getType(key)
          // Non-string values are skipped silently rather than rejected.
          if (type != ReadableType.String) continue
          val value = extra.getString(key) ?: continue
          // Keys in the reserved branch are dropped so caller input cannot override values the
          // builder sets itself, such as state and the PKCE challenge.
          when (key) {
            "login_hint" -> builder.setLoginHint(value)
            "prompt" -> builder.setPrompt(value)
            "ui_locales" -> builder.setUiLocales(value)
            "display" -> builder.setDisplay(value)
            "response_mode" -> builder.setResponseMode(value)
            "client_id", "redirect_uri", "response_type", "code_challenge",
            "code_challenge_method", "state", "scope", "scopes" -> {
              // Reserved; ignore.
            }
            else -> additionalParams[key] = value
          }
        }
        // Setting an empty map is skipped, leaving the builder's default extra parameters in
        // place.
        if (additionalParams.isNotEmpty()) {
          builder.setAdditionalParameters(additionalParams)
        }
      }
    }

    val request = builder.build()

    // Capture the code verifier so we can return it from the activity result.
    pendingCodeVerifier = request.codeVerifier

    val authService = AuthorizationService(reactContext)
    val tabBuilder = authService.createCustomTabsIntentBuilder()

    // setEphemeralBrowsingEnabled is called reflectively so this module compiles against
    // androidx.browser versions that lack it; if it is missing at runtime, the standard
    // Custom Tab is used.
    runCatching {
      val setEphemeralMethod = tabBuilder.javaClass.getMethod(
        "setEphemeralBrowsingEnabled",
        Boolean::class.javaPrimitiveType,
      )
      setEphemeralMethod.invoke(tabBuilder, true)
    }.onFailure {
      Log.w(TAG, "setEphemeralBrowsingEnabled unavailable; falling back to standard Custom Tab", it)
    }
    val customTabsIntent = tabBuilder.build()
    val intent = authService.getAuthorizationRequestIntent(request, customTabsIntent)

    // Set only after every validation step, so an early reject never leaves the module stuck
    // rejecting later calls as in_flight.
    pendingPromise = promise

    try {
      // Use startActivityForResult so we receive the AuthorizationResponse intent.
      activity.startActivityForResult(intent, RC_AUTH)
    } catch (err: Throwable) {
      // Both fields are cleared on a failed launch; otherwise every later authorize would be
      // rejected as in_flight with no result ever coming back.
      pendingPromise = null
      pendingCodeVerifier = null
      promise.reject(
        "launch_failed",
        "MitavexOAuth.authorize: failed to launch Custom Tab: ${err.message}",
        err,
      )
    } finally {
      // The service is disposed on every path once the intent has been handed off, whether or not
      // the launch succeeded.
      authService.dispose()
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != RC_AUTH) return
    // A result with no pending call, such as one arriving after a failed launch, is ignored.
    val promise = pendingPromise ?: return
    // Both fields are read, then cleared, before the promise settles, so a repeated result for
    // this request code finds nothing pending and is dropped.
    val codeVerifier = pendingCodeVerifier
    pendingPromise = null
    pendingCodeVerifier = null

    // Reached when the user closes the tab or presses back, since no result intent is delivered
    // then.
    if (data == null) {
      // Activity finished without a result — treat as cancellation.
      promise.reject("cancelled", "OAuth flow cancelled (no data in activity result)")
      return
    }

    val response = AuthorizationResponse.fromIntent(data)
    val ex = AuthorizationException.fromIntent(data)

    if (response != null) {
      // Success — return the authorization code to JS.
      val payload: WritableMap = Arguments.createMap()
      // A missing code or state becomes an empty string, so JS always gets both keys as strings.
      payload.putString("authorizationCode", response.authorizationCode ?: "")
      payload.putString("state", response.state ?: "")
      if (codeVerifier != null) {
        payload.putString("codeVerifier", codeVerifier)
      }
      promise.resolve(payload)
    } else if (ex != null) {
      // We surface the IdP-supplied `error` code when present so consumers can branch on it.
      val code = ex.error ?: "authorization_failed"
      promise.reject(code, ex.errorDescription ?: ex.message ?: "OAuth authorization failed", ex)
    } else {
      promise.reject("unknown_result", "OAuth result intent contained neither response nor error")
    }
  }

  /**
   * Open a Chrome Custom Tab independent of `authorize()`.
   *
   * Ephemeral browsing is requested reflectively, as in `authorize`.
   */
  @ReactMethod
  fun openCustomTab(url: String, promise: Promise) {
    val activity = reactContext.currentActivity
      ?: return promise.reject(
        "no_activity",
        "MitavexOAuth.openCustomTab: no current Activity — app is backgrounded",
      )
    val builder = CustomTabsIntent.Builder()
    builder.setShowTitle(true)
    // Reflective call so this compiles against androidx.browser versions that lack the API;
    // if it is missing at runtime the launch still works without it.
    runCatching {
      val setEphemeralMethod = builder.javaClass.getMethod(
        "setEphemeralBrowsingEnabled",
        Boolean::class.javaPrimitiveType,
      )
      setEphemeralMethod.invoke(builder, true)
    }.onFailure {
      Log.w(TAG, "openCustomTab: setEphemeralBrowsingEnabled unavailable; falling back to standard Custom Tab", it)
    }
    val customTabsIntent = builder.build()
    try {
      customTabsIntent.launchUrl(activity, Uri.parse(url))
      promise.resolve(null)
    } catch (err: Throwable) {
      promise.reject(
        "launch_failed",
        "MitavexOAuth.openCustomTab: failed to launch Custom Tab: ${err.message}",
        err,
      )
    }
  }

  /**
   * Close the foreground Custom Tab by bringing the host Activity to the front
   * (`CLEAR_TOP` + `SINGLE_TOP` + `REORDER_TO_FRONT`).
   *
   * Always resolves, also when there is no current Activity or the launch fails.
   */
  @ReactMethod
  fun closeCustomTab(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      // App backgrounded — nothing to close. Resolve immediately.
      promise.resolve(null)
      return
    }
    try {
      // CLEAR_TOP with SINGLE_TOP removes activities stacked above the host, such as the tab, and
      // hands the intent to the existing host instance instead of creating a new one.
      val intent = Intent(reactContext, activity.javaClass).apply {
        addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
        )
      }
      activity.startActivity(intent)
      promise.resolve(null)
    } catch (err: Throwable) {
      // Last-resort no-op — log and resolve so JS doesn't have to handle this exotic case.
      Log.w(TAG, "closeCustomTab: failed to bring MainActivity to front", err)
      // Resolving here as well keeps the documented contract that this method never rejects.
      promise.resolve(null)
    }
  }

  /**
   * Accept `scopes` as an array or a whitespace-separated string, falling back to `scope`
   * as a whitespace-separated string.
   */
  private fun readScopes(config: ReadableMap): List<String>? {
    // An array of only empty or null entries falls through to the `scope` key. For example,
    // "openid  profile\temail" splits into [openid, profile, email].
    if (config.hasKey("scopes")) {
      val type = config.getType("scopes")
      if (type == ReadableType.Array) {
        val arr = config.getArray("scopes")
        if (arr != null) {
          val out = mutableListOf<String>()
          for (i in 0 until arr.size()) {
            val s = arr.getString(i) ?: continue
            if (s.isNotEmpty()) out.add(s)
          }
          if (out.isNotEmpty()) return out
        }
      } else if (type == ReadableType.String) {
        val s = config.getString("scopes")
        if (s != null && s.isNotEmpty()) return s.split(" ", "\t", "\n").filter { it.isNotEmpty() }
      }
    }
    // `scope` is read only when `scopes` produced no value; only the string form is accepted.
    if (config.hasKey("scope") && config.getType("scope") == ReadableType.String) {
      val s = config.getString("scope") ?: return null
      if (s.isNotEmpty()) return s.split(" ", "\t", "\n").filter { it.isNotEmpty() }
    }
    return null
  }

  /**
   * Present so a JS event emitter created on this module finds the methods it calls; nothing is
   * ever emitted.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Generic module — no events emitted from native side.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // No-op (see addListener).
  }

  /**
   * Required by ActivityEventListener; the authorize flow does not depend on it.
   */
  override fun onNewIntent(intent: Intent) {
    // No-op; results arrive through onActivityResult.
  }

  companion object {
    const val MODULE_NAME = "MitavexOAuth"
    private const val TAG = "MitavexOAuth"
    /**
     * Results are matched by this code, so it must differ from any other request code the host
     * Activity uses.
     */
    private const val RC_AUTH = 41073
  }
}
