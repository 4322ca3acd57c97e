// Stand-in for React Native's DeviceEventManagerModule (see README, stubs/): only the emitter
// interface that native code gets from ReactContext.getJSModule.
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
