package com.jetbrains.toolbox

/**
 * A composite filter that combines multiple application filters to check if an application type is allowed.
 *
 * @property filters The list of application filters to be combined.
 */
class CompositeApplicationFilter(private vararg val filters: ApplicationFilter) :
    ApplicationFilter() {

    /**
     * Checks if a given application type is allowed by all the filters in the composite filter.
     *
     * @param applicationType The application type to check.
     * @return `true` if the application type is allowed by all filters, `false` otherwise.
     */
    override fun isApplicationTypeAllowed(applicationType: String) = filters.all {
        it.isApplicationTypeAllowed(applicationType)
    }
}
