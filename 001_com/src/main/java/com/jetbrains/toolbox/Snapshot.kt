/*
 * Immutable pair of a ToolboxItem list and a Long timestamp, with equality, hashing and text built
 * from both fields.
 */
package com.jetbrains.toolbox

class Snapshot(val items: List<ToolboxItem>, val timestamp: Long) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as Snapshot
    // List equality compares element by element, so the same items in a different order make
    // snapshots unequal.
    if (items != other.items) return false
    if (timestamp != other.timestamp) return false
    return true
  }

  override fun hashCode(): Int {
    var result = items.hashCode()
    // For example, an items hash of 5 and timestamp 7 give 31 * 5 + 7 = 162.
    result = 31 * result + timestamp.hashCode()
    return result
  }

  override fun toString(): String {
    return ITEMS_LABEL + items + TIMESTAMP_LABEL + timestamp + SUFFIX
  }

  private companion object {
    const val SUFFIX: String = ""
    const val ITEMS_LABEL: String = "\n,p"
    const val TIMESTAMP_LABEL: String = "\u0019:4{,$}\u001b,p)?, "
  }
}
