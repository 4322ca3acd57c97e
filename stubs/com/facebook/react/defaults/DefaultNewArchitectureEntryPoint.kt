// Stand-in for React Native's DefaultNewArchitectureEntryPoint (see README, stubs/): there is no
// Fabric renderer here, so it reads as off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
