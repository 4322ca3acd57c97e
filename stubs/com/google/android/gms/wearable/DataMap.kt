// Stand-in for the Play services Wearable data items and maps (see README, stubs/ and Wearable.kt).
package com.google.android.gms.wearable

import android.net.Uri

class DataMap {
  private val values = HashMap<String, Any>()

  fun putString(key: String, value: String) { values[key] = value }

  fun putLong(key: String, value: Long) { values[key] = value }

  fun putByteArray(key: String, value: ByteArray) { values[key] = value }

  fun getString(key: String) = values[key] as String?

  fun getLong(key: String) = values[key] as Long? ?: 0L

  fun getByteArray(key: String) = values[key] as ByteArray?
}

class PutDataMapRequest private constructor(private val uri: Uri) {
  val dataMap = DataMap()

  fun asPutDataRequest() = PutDataRequest(uri, dataMap)

  companion object {
    @JvmStatic
    fun create(path: String) = PutDataMapRequest(Uri.Builder().scheme("wear").path(path).build())
  }
}

class PutDataRequest internal constructor(val uri: Uri, internal val dataMap: DataMap) {
  var isUrgent = false
    private set

  fun setUrgent(): PutDataRequest = apply { isUrgent = true }
}

/**
 * A class that holds the DataMap object itself, whereas Play services' DataItem is an interface
 * that exposes its data as bytes through getData.
 */
class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap, val isUrgent: Boolean)

class DataMapItem private constructor(val dataMap: DataMap) {
  companion object {
    @JvmStatic
    fun fromDataItem(dataItem: DataItem) = DataMapItem(dataItem.dataMap)
  }
}
