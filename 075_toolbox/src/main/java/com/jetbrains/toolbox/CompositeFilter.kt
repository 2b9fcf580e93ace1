/*
 * Accepts a name only if every given filter accepts it; an empty filter list accepts everything.
 */
package com.jetbrains.toolbox

class CompositeFilter(private vararg val filters: Filter) : Filter() {
    override fun accepts(paramName: String): Boolean {
        for (filter in filters) {
            if (!filter.accepts(paramName)) return false
        }

        return true
    }
}
