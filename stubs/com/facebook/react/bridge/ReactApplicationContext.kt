// Stand-in for React Native's ReactApplicationContext (see README, stubs/).
package com.facebook.react.bridge

import android.content.Context

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
