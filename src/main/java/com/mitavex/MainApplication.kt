package com.mitavex

import android.app.Application

import com.mitavex.oauth.MitavexOAuthPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

import java.util.ArrayList

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access from any caller, including MitavexWearBridge.persistOrEmit in the wear
   * listener service.
   */
  override val reactHost: ReactHost by lazy {
    // Autolinked packages plus the app's own module packages.
    val extras: ArrayList<ReactPackage> = PackageList(this).packages
    // These modules are registered alongside the autolinked list, so each must appear only once.
    extras.add(MitavexTcpPackage())
    extras.add(MitavexShareIntakePackage())
    extras.add(MitavexDefaultMailerPackage())
    extras.add(MitavexNotificationActionEmitterPackage())
    extras.add(MitavexNotificationRuleBridgePackage())
    extras.add(MitavexOAuthPackage())
    extras.add(MitavexPlaceholderQueuePackage())

    extras.add(MitavexWearBridgePackage())

    DefaultReactHost.getDefaultReactHost(
      context = applicationContext,
      packageList = extras,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Runs before React Native is loaded.
    MitavexNewMailService.ensureChannels(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
