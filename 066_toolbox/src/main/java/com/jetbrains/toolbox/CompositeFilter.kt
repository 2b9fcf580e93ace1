/*
 * Accepts a type only if every wrapped filter does; with none, everything passes.
 */
package com.jetbrains.toolbox

class CompositeFilter(private vararg val filters: ApplicationFilter) : ApplicationFilter() {
    override fun acceptsApplicationType(applicationType: String): Boolean {
        return filters.all { it.acceptsApplicationType(applicationType) }
    }
}
