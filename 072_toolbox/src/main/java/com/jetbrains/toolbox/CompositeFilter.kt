/*
 * Accepts a name only when every wrapped filter does, stopping at the first rejection; with no
 * filters given, it accepts everything.
 */
package com.jetbrains.toolbox

class CompositeFilter(private vararg val filters: Filter) : Filter() {

  override fun accepts(name: String): Boolean {
    for (filter in filters) if (!filter.accepts(name)) return false

    return true
  }
}
