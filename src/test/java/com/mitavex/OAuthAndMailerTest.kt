/*
 * Checks the OAuth module's PKCE authorize flow, its Custom Tab helpers and the default-mail-app
 * module against Robolectric's package manager and activity shadows. installBrowser makes a
 * browser with a Custom Tabs service visible to the flow. authorize then captures the activity
 * started for result, and the tests answer it with receiveResult in place of the browser round
 * trip. Each authorize settles its own promise, so one activity can run several flows one after
 * another.
 */
package com.mitavex

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsService
import androidx.core.content.IntentCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.mitavex.oauth.MitavexOAuthModule
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAuthAndMailerTest {
  private val oauth get() = module<MitavexOAuthModule>("MitavexOAuth")

  /**
   * A full config. Its additionalParameters include state, which the first test shows is not used
   * as the request's state.
   */
  private fun config() = Arguments.createMap().apply {
    putString("authorizationEndpoint", "https://auth.example.com/authorize")
    putString("tokenEndpoint", "https://auth.example.com/token")
    putString("clientId", "client-1")
    putString("redirectUri", "com.mitavex:/oauth")
    putString("scopes", "openid email")
    putMap("additionalParameters", Arguments.createMap().apply {
      for (key in listOf("login_hint", "prompt", "state", "foo")) putString(key, "$key-value")
    })
  }

  /** A Custom Tabs browser on the device, as the host provides one. */
  private fun installBrowser() {
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().apply {
      packageName = "com.android.chrome"
      applicationInfo = ApplicationInfo().apply { packageName = "com.android.chrome" }
      @Suppress("DEPRECATION")
      signatures = arrayOf(Signature("0102030405"))
    })
    val activity = ComponentName("com.android.chrome", "com.android.chrome.Main")
    packages.addActivityIfNotPresent(activity)
    // A VIEW filter for http and https with BROWSABLE makes the package count as a browser for web
    // links.
    packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_BROWSABLE)
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("http")
      addDataScheme("https")
    })
    val service = ComponentName("com.android.chrome", "com.android.chrome.CustomTabs")
    packages.addServiceIfNotPresent(service)
    // The Custom Tabs connection service filter marks the package as a Custom Tabs provider.
    packages.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
  }

  /** Starts authorize and returns its promise, the activity-for-result intent and AppAuth's request. */
  private fun authorize(main: Activity, config: WritableMap = config()): Triple<RecordingPromise, Intent, AuthorizationRequest> {
    val promise = RecordingPromise().also { oauth.authorize(config, it) }
    // The flow runs through an activity started for result from the main activity, with a fixed
    // request code.
    val started = shadowOf(main).nextStartedActivityForResult
    assertEquals(41073, started.requestCode)
    // AppAuth serialises the request into the started intent, which gives the test the generated
    // state and code verifier.
    val request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest")!!)
    return Triple(promise, started.intent, request)
  }

  @Test
  fun authorizeRunsPkceFlowAndResolvesFromActivityResult() {
    installBrowser()
    val main = launchMain().get()
    val (promise, started, request) = authorize(main)
    // The browser intent's data is the full authorization URI.
    val uri = IntentCompat.getParcelableExtra(started, "authIntent", Intent::class.java)!!.data!!
    assertEquals("client-1", uri.getQueryParameter("client_id"))
    assertEquals("openid email", uri.getQueryParameter("scope"))
    // Extra parameters are passed through as query parameters.
    for (key in listOf("login_hint", "prompt", "foo")) assertEquals("$key-value", uri.getQueryParameter(key))
    assertNotNull(uri.getQueryParameter("code_challenge"))
    // The state from additionalParameters is not used as the request's state.
    assertNotEquals("state-value", uri.getQueryParameter("state"))
    // A second authorize while one is pending rejects at once and leaves the first flow running.
    assertEquals("in_flight", settle { oauth.authorize(config(), it) }.code)
    // Builds a success response with the matching state, as a redirect would carry.
    val response = AuthorizationResponse.Builder(request).setAuthorizationCode("code-1").setState(request.state).build()
    shadowOf(main).receiveResult(started, Activity.RESULT_OK, response.toIntent())
    // The promise resolves with the code, the state and the PKCE verifier.
    val expected = mapOf("authorizationCode" to "code-1", "state" to request.state, "codeVerifier" to request.codeVerifier)
    assertEquals(expected, (promise.await().value as ReadableMap).toHashMap())
  }

  @Test
  fun authorizeRejectsCancelErrorsAndBadConfig() {
    installBrowser()
    val controller = launchMain()
    val main = controller.get()
    val (cancelled, started) = authorize(main)
    // A cancelled result with no data rejects with cancelled.
    shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null)
    assertEquals("cancelled", cancelled.await().code)
    val scopesArray = config().apply {
      // Scopes given as an array are joined with spaces, giving the same scope parameter as the
      // string form.
      putArray("scopes", Arguments.createArray().apply { pushString("openid"); pushString("email") })
    }
    val (denied, deniedIntent) = authorize(main, scopesArray)
    val uri = IntentCompat.getParcelableExtra(deniedIntent, "authIntent", Intent::class.java)!!.data!!
    assertEquals("openid email", uri.getQueryParameter("scope"))
    // An AppAuth error intent delivered with RESULT_OK still rejects, using the error's code.
    val error = AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent()
    shadowOf(main).receiveResult(deniedIntent, Activity.RESULT_OK, error)
    assertEquals("access_denied", denied.await().code)
    // A null client id or empty scopes reject with invalid_config.
    assertEquals("invalid_config", settle { oauth.authorize(config().apply { putString("clientId", null) }, it) }.code)
    assertEquals("invalid_config", settle { oauth.authorize(config().apply { putString("scopes", "") }, it) }.code)
    // With the activity destroyed, authorize has nothing to start from and rejects with
    // no_activity, while closeCustomTab still resolves.
    controller.pause().stop().destroy()
    assertEquals("no_activity", settle { oauth.authorize(config(), it) }.code)
    assertNull(settle { oauth.closeCustomTab(it) }.code)
  }

  @Test
  fun customTabOpensUrlAndCloseBringsMainActivityBack() {
    installBrowser()
    val main = launchMain().get()
    assertNull(settle { oauth.openCustomTab("https://example.com/help", it) }.code)
    val opened = shadowOf(main).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals(Uri.parse("https://example.com/help"), opened.data)
    // Closing brings MainActivity back to the front, above the tab.
    assertNull(settle { oauth.closeCustomTab(it) }.code)
    val back = shadowOf(main).nextStartedActivity
    assertEquals(MainActivity::class.java.name, back.component!!.className)
    val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    // Masks to the three flags, so other flags on the intent do not affect the check.
    assertEquals(flags, back.flags and flags)
  }

  @Test
  fun defaultMailerFollowsMailtoAnswerAndOpensSettings() {
    val main = launchMain().get()
    val mailer = module<MitavexDefaultMailerModule>("MitavexDefaultMailer")
    // With nothing else resolving mailto, the app counts as the default mailer.
    assertEquals(true, settle { mailer.isDefaultMailer(it) }.value)
    // Opens the system default-apps settings in a new task and resolves true.
    assertEquals(true, settle { mailer.makeDefaultMailer(it) }.value)
    val settings = shadowOf(main).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, settings.action)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    val mailto = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    // Once another package resolves mailto, the check reports false.
    shadowOf(app.packageManager).addResolveInfoForIntent(mailto, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.other.mail"; name = "Compose" }
    })
    assertEquals(false, settle { mailer.isDefaultMailer(it) }.value)
  }
}
