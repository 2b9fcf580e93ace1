/*
 * Accepts any name that Exclusions.isExcluded does not report as excluded.
 */
package com.jetbrains.toolbox

class NotExcludedFilter : Filter() {
    override fun accepts(paramName: String): Boolean = !Exclusions.isExcluded(paramName)
}
