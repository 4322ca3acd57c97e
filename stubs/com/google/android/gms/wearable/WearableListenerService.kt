// Stand-in for the Play services WearableListenerService and the events it is handed (see README,
// stubs/ and Wearable.kt): Play services, not here, binds the service and calls these.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class WearableListenerService : Service() {
  /**
   * Returns no binder here, whereas Play services' version returns the binder it delivers events
   * through.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onMessageReceived(event: MessageEvent) {}

  open fun onDataChanged(events: DataEventBuffer) {}
}

class MessageEvent(val path: String, val data: ByteArray)

class DataEvent(val type: Int, val dataItem: DataItem) {
  companion object {
    const val TYPE_CHANGED = 1
    const val TYPE_DELETED = 2
  }
}

class DataEventBuffer(events: List<DataEvent>) : Iterable<DataEvent> by events
