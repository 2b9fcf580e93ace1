/*
 * Immutable string map with nullable lookup, merging and equality based on the map's contents.
 */
package com.jetbrains.toolbox

class FeedProperties(
  private val map: Map<String, String> = mapOf(),
) {
  operator fun get(key: String): String? = map[key]

  /**
   * When both maps hold the same key, the value from the right-hand operand wins.
   */
  operator fun plus(other: FeedProperties): FeedProperties =
    FeedProperties(map + other.map)

  override fun hashCode(): Int = map.hashCode()
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FeedProperties) return false
    return map == other.map
  }
}
