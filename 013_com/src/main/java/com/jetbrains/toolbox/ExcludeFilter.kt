/*
 * Matches exactly the values that DefaultFilter rejects, by inverting its result.
 */
package com.jetbrains.toolbox

class ExcludeFilter : ItemFilter() {
    override fun matches(value: String): Boolean {
        return !DefaultFilter.matches(value)
    }
}
