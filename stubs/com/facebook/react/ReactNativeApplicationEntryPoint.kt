// Stand-in for React Native's ReactNativeApplicationEntryPoint (see README, stubs/). The real one
// loads React Native's native libraries, which no JVM here can load, so this loads nothing.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun loadReactNative(context: Context) {}
}
