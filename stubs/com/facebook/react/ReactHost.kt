// Stand-in for React Native's ReactHost (see README, stubs/). No JS engine runs here: starting the
// host creates one ReactApplicationContext holding every package's native modules, and from then
// on the context has an active instance that JS (a test or the start) reaches modules and events
// through.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

/**
 * A concrete class here, whereas React Native's ReactHost is an interface.
 */
class ReactHost(
  private val context: Context,
  private val packages: List<ReactPackage>,
) {
  @Volatile
  var currentReactContext: ReactContext? = null
    private set

  /** Starts the instance on first call, then makes [activity] the current one. */
  fun onHostResume(activity: Activity?) {
    val reactContext = currentReactContext ?: ReactApplicationContext(context).also { created ->
      created.start(packages.flatMap { it.createNativeModules(created) })
      currentReactContext = created
    }
    reactContext.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity?) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }
}
