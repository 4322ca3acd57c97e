/*
 * Builds React Native packages that each expose exactly one native module. The open base class
 * stores a constructor reference and calls it with the React context whenever React asks for
 * native modules. Each subclass only binds one module class to that base, so adding a module takes
 * a one-line subclass.
 */
package com.mitavex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** A package that registers one native module and no view managers. */
open class MitavexModulePackage(
  private val createModule: (ReactApplicationContext) -> NativeModule,
) : ReactPackage {
  /**
   * Calls the stored factory on every request, so each React context gets its own module instance
   * rather than a shared one.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(createModule(reactContext))
}

class MitavexTcpPackage : MitavexModulePackage(::MitavexTcpModule)

class MitavexShareIntakePackage : MitavexModulePackage(::MitavexShareIntakeModule)

class MitavexDefaultMailerPackage : MitavexModulePackage(::MitavexDefaultMailerModule)

class MitavexNotificationActionEmitterPackage : MitavexModulePackage(::MitavexNotificationActionEmitter)

class MitavexNotificationRuleBridgePackage : MitavexModulePackage(::MitavexNotificationRuleBridgeModule)

class MitavexPlaceholderQueuePackage : MitavexModulePackage(::MitavexPlaceholderQueue)

class MitavexWearBridgePackage : MitavexModulePackage(::MitavexWearBridge)
