// Stand-in for React Native's readable and writable maps and arrays (see README, stubs/), backed by
// Java collections. As in JS, every number is a double; toHashMap and toArrayList give what JS
// sees, nested maps and arrays included.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean

  fun nextKey(): String
}

/**
 * Only string, map and array getters exist here. React Native's ReadableMap also has getBoolean,
 * getDouble, getInt and isNull.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun getType(name: String): ReadableType

  /** Null for a missing key. */
  fun getString(name: String): String?

  fun getMap(name: String): ReadableMap?

  fun getArray(name: String): ReadableArray?

  fun keySetIterator(): ReadableMapKeySetIterator

  fun toHashMap(): HashMap<String, Any?>
}

/**
 * Only size, getString and toArrayList exist here. React Native's ReadableArray also has typed
 * getters such as getInt, getMap and getType.
 */
interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String?

  fun toArrayList(): ArrayList<Any?>
}

/**
 * React Native's WritableMap also has putNull and merge, which are absent here.
 */
interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putBoolean(key: String, value: Boolean)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putMap(key: String, value: ReadableMap?)

  fun putArray(key: String, value: ReadableArray?)
}

/**
 * React Native's WritableArray also has pushArray, which is absent here.
 */
interface WritableArray : ReadableArray {
  fun pushNull()

  fun pushString(value: String?)

  fun pushBoolean(value: Boolean)

  fun pushInt(value: Int)

  fun pushDouble(value: Double)

  fun pushMap(value: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun getType(name: String) = typeOf(values[name])

  override fun getString(name: String) = values[name] as String?

  override fun getMap(name: String) = values[name] as ReadableMap?

  override fun getArray(name: String) = values[name] as ReadableArray?

  override fun keySetIterator() = object : ReadableMapKeySetIterator {
    private val keys = values.keys.toList().iterator()

    override fun hasNextKey() = keys.hasNext()

    override fun nextKey() = keys.next()
  }

  override fun toHashMap() = values.mapValuesTo(HashMap()) { toJs(it.value) }

  override fun putString(key: String, value: String?) { values[key] = value }

  override fun putBoolean(key: String, value: Boolean) { values[key] = value }

  override fun putInt(key: String, value: Int) { values[key] = value.toDouble() }

  override fun putDouble(key: String, value: Double) { values[key] = value }

  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }

  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun getString(index: Int) = values[index] as String?

  override fun toArrayList() = values.mapTo(ArrayList()) { toJs(it) }

  override fun pushNull() { values.add(null) }

  override fun pushString(value: String?) { values.add(value) }

  override fun pushBoolean(value: Boolean) { values.add(value) }

  override fun pushInt(value: Int) { values.add(value.toDouble()) }

  override fun pushDouble(value: Double) { values.add(value) }

  override fun pushMap(value: ReadableMap?) { values.add(value) }
}

private fun typeOf(value: Any?) = when (value) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap -> ReadableType.Map
  else -> ReadableType.Array
}

private fun toJs(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}
