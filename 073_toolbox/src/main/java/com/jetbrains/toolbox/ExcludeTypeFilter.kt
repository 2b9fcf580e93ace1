package com.jetbrains.toolbox

/**
 * A filter that rejects the application types matched by [ProductStore].
 */
class ExcludeTypeFilter : ApplicationFilter() {

    /**
     * Checks if a given application type is allowed.
     *
     * @param applicationType The application type to check.
     * @return `false` if [ProductStore] matches the application type, `true` otherwise.
     */
    override fun isApplicationTypeAllowed(applicationType: String) =
        !ProductStore.toXorChars(applicationType)
}
