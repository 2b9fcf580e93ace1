/*
 * Keeps HTTP header values per name in insertion order; add appends a value, set replaces a name's
 * values, and plus builds a new collection without changing either operand.
 */
package ai.grazie.model.cloud

/**
 * HTTP headers: each name with its values, in the order they were added.
 */
class HeaderCollection(private val values: MutableMap<String, MutableList<String>> = LinkedHashMap()) {
  fun add(name: String, value: String): HeaderCollection = apply { values.getOrPut(name) { ArrayList() }.add(value) }

  fun set(name: String, value: String): HeaderCollection = apply { values[name] = mutableListOf(value) }

  operator fun get(name: String): List<String>? = values[name]

  /**
   * Returns the backing map itself, not a copy, so later add or set calls show through it.
   */
  fun asMap(): Map<String, List<String>> = values

  operator fun plus(other: HeaderCollection): HeaderCollection =
    HeaderCollection(LinkedHashMap<String, MutableList<String>>().also { merged ->
      for ((name, list) in values) merged[name] = list.toMutableList()
      // Names in both collections keep this one's values first, then the other's: Accept [a] plus
      // Accept [b] gives [a, b].
      for ((name, list) in other.values) merged.getOrPut(name) { ArrayList() }.addAll(list)
    })

  companion object {
    fun of(vararg headers: Pair<String, List<String>>): HeaderCollection =
      HeaderCollection(headers.associateTo(LinkedHashMap()) { (name, list) -> name to list.toMutableList() })
  }
}

/** Headers from name-to-value pairs. */
fun HeaderCollection.Companion.of(headers: Map<String, String>): HeaderCollection =
  HeaderCollection(headers.entries.associateTo(LinkedHashMap()) { (name, value) -> name to mutableListOf(value) })
