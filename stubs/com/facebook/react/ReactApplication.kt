// Stand-in for React Native's ReactApplication interface (see README, stubs/).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost?
}
