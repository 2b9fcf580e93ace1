/*
 * Provides the JVM implementation of the multiplatform concurrent map factory by wrapping a new
 * java.util.concurrent.ConcurrentHashMap and casting it to the common type.
 */
package fleet.multiplatform.shims

import fleet.util.multiplatform.Actual

@Actual
@Suppress("UNCHECKED_CAST", "ACTUAL_WITHOUT_EXPECT")
fun <K, V> ConcurrentHashMapJvm(): ConcurrentHashMap<K, V> =
  MultiplatformConcurrentHashMap(java.util.concurrent.ConcurrentHashMap<K, V>()) as ConcurrentHashMap<K, V>
