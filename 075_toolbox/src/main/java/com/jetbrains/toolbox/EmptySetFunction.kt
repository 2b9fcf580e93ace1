/*
 * Maps any String to a new, empty insertion-ordered set every call.
 */
package com.jetbrains.toolbox

import java.util.function.Function

object EmptySetFunction: Function<String, Set<String>> {
  override fun apply(t: String): Set<String> {
    return LinkedHashSet()
  }
}
