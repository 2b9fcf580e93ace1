/*
 * Combines filters so that a type passes only if every given filter accepts it, checking them in
 * order and stopping at the first rejection.
 */
package com.jetbrains.toolbox

class ApplicationFilters(private vararg val filters: ApplicationFilter) : ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        val allFilters = filters
        var index = 0

        val size: Int = allFilters.size;

        while (true) {
            // With no filters, every type passes.
            if (index >= size) {
                return true
            }

            val filter = allFilters[index]
            if (!filter.accept(applicationType)) {
                return false
            }

            ++index;
        }
    }
}
