// Stand-in for React Native's ReactActivityDelegate (see README, stubs/): starts the app's
// ReactHost with the activity and passes the activity's events on to it. No JS bundle or
// component named mainComponentName is loaded: there is no JS engine here.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity,
  val mainComponentName: String?,
) {
  private val reactHost: ReactHost?
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost?.onHostResume(activity)
  }

  open fun onResume() {
    reactHost?.onHostResume(activity)
  }

  open fun onDestroy() {
    reactHost?.onHostDestroy(activity)
  }

  /**
   * Returns nothing here, whereas React Native's delegate returns whether the intent was handled.
   */
  open fun onNewIntent(intent: Intent) {
    reactHost?.currentReactContext?.onNewIntent(intent)
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    reactHost?.currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }
}
