/*
 * Copies a map, dropping the entries whose value is null.
 */
package com.jetbrains.toolbox.common.extensions

fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> {
  return buildMap {
    for ((k, v) in this@filterNotNullValues) {
      if (v != null) put(k, v)
    }
  }
}
