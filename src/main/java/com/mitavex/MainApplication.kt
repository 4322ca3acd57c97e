/*
 * Collects the autolinked packages and the app's own module packages into one React host, and
 * starts React Native when the process starts, after the notification channels are ensured.
 */
package com.mitavex

import android.app.Application

import com.mitavex.oauth.MitavexOAuthPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access from any caller, including MitavexWearBridge.persistOrEmit in the wear
   * listener service.
   */
  override val reactHost: ReactHost by lazy {
    // Autolinked packages plus the app's own module packages.
    val packages: ArrayList<ReactPackage> = PackageList(this).packages
    // The app's packages are appended after the autolinked ones in the same list that the host is
    // built from.
    packages.add(MitavexTcpPackage())
    packages.add(MitavexShareIntakePackage())
    packages.add(MitavexDefaultMailerPackage())
    packages.add(MitavexNotificationActionEmitterPackage())
    packages.add(MitavexNotificationRuleBridgePackage())
    packages.add(MitavexOAuthPackage())
    packages.add(MitavexPlaceholderQueuePackage())

    packages.add(MitavexWearBridgePackage())

    DefaultReactHost.getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Channels are ensured before React Native loads, so they exist even in a process where JS
    // never starts.
    MitavexNewMailService.ensureChannels(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
