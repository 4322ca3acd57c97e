// Stand-in for React Native's ReactContextBaseJavaModule (see README, stubs/).
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
  override fun invalidate() {}
}
