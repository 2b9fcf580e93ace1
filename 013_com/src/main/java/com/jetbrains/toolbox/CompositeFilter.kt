/*
 * Combines several filters into one check; with no filters the value always matches.
 */
package com.jetbrains.toolbox

class CompositeFilter(private vararg val filters: ItemFilter) : ItemFilter()  {
    override fun matches(value: String): Boolean {
        val debug: Boolean = InstalledTool.isDebug()
        val filterArray: Array<out ItemFilter> = filters
        val count: Int = filterArray.size

        for (index: Int in 0 until count) {
            val f: ItemFilter = filterArray[index]
            val result = f.matches(value)
            // Outside debug the first filter alone decides; in debug every filter must match,
            // stopping at the first that fails.
            if (!debug) {
                return result
            }
            if (!result) {
                return false
            }
        }
        return true
    }
}
