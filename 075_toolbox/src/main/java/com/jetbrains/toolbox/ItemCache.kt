package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

/**
 * A helper base class to load/store cached items.
 *
 * The cache is expected to use AppItem.getChannelInfo as the key.
 */
abstract class ItemCache {

  /*
   * Loads the value from the cache.
   */
  abstract fun loadValue(key: ChannelLocation): fR?

  /*
   * Stores the value into the cache.
   */
  abstract fun storeValue(key: ChannelLocation, value: fR)

  /**
   * Loads the cache value for the given key.
   *
   * @param key The id of the item to be loaded.
   */
  fun loadValueFor(key: AppItem): fR? {
    return loadValue(key.channelInfo)
  }

  /**
   * Stores a cache value for the given key.
   *
   * @param key   The id of the item to be stored.
   * @param value The cache value.
   */
  fun storeValueFor(key: AppItem, value: fR) {
    storeValue(key.channelInfo, value)
  }

  /**
   * Loads the cached value for the given key, passes it to body and stores it back.
   * Does nothing if no value is cached.
   */
  inline fun withValue(key: ChannelLocation, body: (fR) -> Unit) {
    val x = loadValue(key)
    if (x != null) {
      body(x)
      storeValue(key, x)
    }
  }

  /**
   * Helpers to read from cache.
   */
  companion object {

    /**
     * Reads string value from the tree for the given key or null
     */
    fun getString(tree: fR, key: String): String? {
      val textual: fN = tree.a(key)
      return if (textual.n() || !textual.l()) null else JsonUtils.getString(textual)
    }

    /**
     * Reads boolean value from the tree for the given key or null
     */
    fun getBoolean(tree: fR, key: String): Boolean? {
      val boolean: fN? = tree.a(key)
      return if (boolean == null || boolean.n() || !boolean.m()) null else JsonUtils.getBoolean(boolean)
    }

    /**
     * Returns a flag whether the given key exists in the tree.
     */
    fun hasValue(tree: fR, key: String): Boolean {
      return tree.e(key)
    }
  }
}
