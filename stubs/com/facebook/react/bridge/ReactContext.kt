// Stand-in for React Native's ReactContext (see README, stubs/). It holds the native modules that
// its host started, hands activity events to their listeners, and delivers every event that native
// code emits through RCTDeviceEventEmitter to JS: here they are kept, in order, in [jsEvents] for
// JS (a test or the start) to read.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val modules = LinkedHashMap<String, NativeModule>()
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  @Volatile
  private var active = false

  @Volatile
  var currentActivity: Activity? = null

  /** Events delivered to JS: event name and data. */
  val jsEvents: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

  private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      jsEvents.add(eventName to data)
    }
  }

  val nativeModules: Collection<NativeModule>
    get() = modules.values

  fun start(nativeModules: List<NativeModule>) {
    nativeModules.forEach { modules[it.getName()] = it }
    active = true
  }

  /**
   * Set by start and never cleared, because nothing in this class tears the instance down.
   */
  fun hasActiveReactInstance(): Boolean = active

  fun getNativeModule(moduleName: String): NativeModule? = modules[moduleName]

  /**
   * Any interface other than RCTDeviceEventEmitter fails Class.cast with a ClassCastException
   * here, whereas React Native returns a working JS module for any registered JavaScriptModule
   * interface.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onNewIntent(intent: Intent) {
    activityEventListeners.forEach { it.onNewIntent(intent) }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}
