// Stand-in for the maker's fleet.util.openmap.MutableBoundedOpenMap: a mutable map of values keyed by arbitrary keys, bound to one domain.
package fleet.util.openmap

class MutableBoundedOpenMap<Domain, V : Any> {
  private val map = HashMap<Any, V>()

  operator fun get(key: Any): V? = map[key]

  operator fun set(key: Any, value: V) {
    map[key] = value
  }

  fun toMap(): Map<Any, V> = HashMap(map)
}
