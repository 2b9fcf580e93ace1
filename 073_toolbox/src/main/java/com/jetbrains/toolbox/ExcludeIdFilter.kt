package com.jetbrains.toolbox

/**
 * A [ApplicationFilter] that checks the application type against the [ExtensionHolder].
 *
 * The class rejects application types matched by [ExtensionHolder].
 */
class ExcludeIdFilter : ApplicationFilter() {

    /**
     * Checks if the given application type is allowed.
     *
     * @param applicationType The type of the application to check.
     * @return `false` if [ExtensionHolder] matches the application type, `true` otherwise.
     */
    override fun isApplicationTypeAllowed(applicationType: String) =
        !ExtensionHolder.isApplicationTypeAllowed(applicationType)

}
