// Stand-in for React Native's ReactMethod annotation (see README, stubs/): marks what JS may call.
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
