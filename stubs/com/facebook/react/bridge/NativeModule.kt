// Stand-in for React Native's NativeModule interface (see README, stubs/).
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}
