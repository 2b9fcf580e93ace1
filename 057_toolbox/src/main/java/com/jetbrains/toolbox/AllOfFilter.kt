/*
 * Accepts an application type only when every wrapped filter accepts it, so a filter built with no
 * arguments accepts every type.
 */
package com.jetbrains.toolbox

class AllOfFilter(private vararg val filters: ApplicationFilter) : ApplicationFilter() {
    override fun accepts(applicationType: String): Boolean = filters.all { it.accepts(applicationType) }
}
