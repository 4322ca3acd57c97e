/*
 * Helpers that let Robolectric tests drive the app through its React Native layer. launchMain
 * builds MainActivity and calls setup() on it. reactContext, module and jsEvents then read the
 * context held by the app's ReactHost, so they need that context to exist first. settle hands a
 * RecordingPromise to a module call and blocks until the call resolves or rejects.
 */
package com.mitavex

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** JS's side of a module call: records how it settled. */
class RecordingPromise : Promise {
  /**
   * Counted down by resolve or by any reject. A later settle only overwrites value or code and
   * never blocks await again.
   */
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  /**
   * Both two-argument rejects funnel into the three-argument one, which keeps only code and drops
   * message and throwable.
   */
  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    settled.countDown()
  }

  /**
   * Fails the test if nothing settles within 10 seconds, and otherwise returns this promise so the
   * caller can read value or code.
   */
  fun await() = apply { assertTrue("promise settled", settled.await(10, TimeUnit.SECONDS)) }
}

val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

/**
 * setup() runs create, start, postCreate, resume and visible. Through the stubbed ReactActivity,
 * create resumes the host, which builds the context on its first resume.
 */
fun launchMain(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * The !! throws a NullPointerException until some host resume has created the context, for example
 * before any launchMain.
 */
fun reactContext(): ReactContext = app.reactHost.currentReactContext!!

/** The native module that JS reaches by [name]. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = reactContext().getNativeModule(name) as T

/** Calls [call] with a promise and waits for it to settle. */
fun settle(call: (Promise) -> Unit) = RecordingPromise().also(call).await()

/** What JS received as [name] events so far. */
fun jsEvents(name: String): List<Map<String, Any?>> =
  reactContext().jsEvents.filter { it.first == name }.map { (it.second as ReadableMap).toHashMap() }
