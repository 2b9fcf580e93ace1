package com.jetbrains.toolbox

/**
 * Accepts an application type only when every wrapped filter accepts it, so with no filters it
 * accepts every type.
 */
class AllOfFilter(private vararg val filters: ItemFilter) : ItemFilter() {
    override fun acceptsType(applicationType: String): Boolean {
        return filters.all { it.acceptsType(applicationType) }
    }
}
