// Stand-in for the PackageList that React Native's autolinking generates (see README, stubs/):
// no npm package is linked here, so the list is empty.
package com.facebook.react

import android.app.Application

@Suppress("UNUSED_PARAMETER")
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
