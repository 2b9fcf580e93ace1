package com.jetbrains.toolbox

/**
 * Returns true when the two values' toString texts differ.
 */
internal object NotEqualsComparator : (Any, Any) -> Boolean {
  override fun invoke(value: Any, other: Any): Boolean {
    return value.toString() != other.toString()
  }
}
