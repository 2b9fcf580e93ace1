// Stand-in for the maker's fleet.multiplatform.shims maps: a concurrent map type and its JVM wrapper.
package fleet.multiplatform.shims

interface ConcurrentHashMap<K, V> : MutableMap<K, V>

class MultiplatformConcurrentHashMap<K, V>(private val map: java.util.concurrent.ConcurrentHashMap<K, V>) :
  ConcurrentHashMap<K, V>, MutableMap<K, V> by map
