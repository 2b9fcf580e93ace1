/*
 * Treats two values as different when their toString results differ.
 */
package com.jetbrains.toolbox

internal object ToStringNotEqualsFunction : (Any, Any) -> Boolean {

  override fun invoke(first: Any, second: Any): Boolean {
    return first.toString() != second.toString()
  }
}
