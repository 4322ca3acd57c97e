// Stand-in for React Native Firebase's messaging service base class (see README, stubs/): its npm
// package builds only inside React Native's Gradle build. Over the real FirebaseMessagingService,
// it hands each message to JS as a `messaging_message_received` event while a React instance is
// active.
package io.invertase.firebase.messaging

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ReactNativeFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val reactContext =
      (applicationContext as? ReactApplication)?.reactHost?.currentReactContext ?: return
    if (!reactContext.hasActiveReactInstance()) return
    val data = Arguments.createMap()
    for ((key, value) in remoteMessage.data) data.putString(key, value)
    // Only messageId and data are sent here. React Native Firebase also serializes fields such as
    // from, sentTime, ttl and notification.
    val message = Arguments.createMap().apply {
      putString("messageId", remoteMessage.messageId)
      putMap("data", data)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("messaging_message_received", message)
  }
}
