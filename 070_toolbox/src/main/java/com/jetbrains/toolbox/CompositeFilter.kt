package com.jetbrains.toolbox

// Accepts a type only when every wrapped filter accepts it.
class CompositeFilter(private vararg val filters: ApplicationFilter) : ApplicationFilter() {
    override fun acceptsType(applicationType: String): Boolean {
        val tmpFilters = this.filters
        for (filter in tmpFilters) {
            if (!filter.acceptsType(applicationType)) {
                return false
            }
        }
        return true
    }
}
