/*
 * Hands out the comparator defined on ToolSerializer so callers can order serialized tools.
 */
package com.jetbrains.toolbox

object ItemOrdering {

  fun getComparator(): Comparator<ToolSerializer> {
    return ToolSerializer.comparator
  }
}
