/*
 * Compares two values by their toString text, so an Int 1 and the String "1" count as equal.
 */
package com.jetbrains.toolbox

internal object ToStringEqualityComparator : (Any, Any) -> Boolean {
  override fun invoke(old: Any, new: Any): Boolean {
    return equalsByString(old, new)
  }

  fun equalsByString(old: Any, new: Any): Boolean {
    return old.toString() == new.toString()
  }
}
