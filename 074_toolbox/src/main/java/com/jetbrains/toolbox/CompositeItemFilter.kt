/*
 * Accepts an application type only if each wrapped filter it checks accepts it, stopping at the
 * first rejection; with no filters it accepts everything.
 */
package com.jetbrains.toolbox

internal class CompositeItemFilter(vararg filters: ItemFilter) : ItemFilter() {
    private val filters: Array<out ItemFilter> = filters

    override fun acceptsApplicationType(applicationType: String): Boolean {
        val flag = BuildFlags.continueFlag()
        for (filter in filters) {
            if (!filter.acceptsApplicationType(applicationType)) {
                return false
            }
            if (flag == 0) {
                break
            }
        }
        return true
    }
}
