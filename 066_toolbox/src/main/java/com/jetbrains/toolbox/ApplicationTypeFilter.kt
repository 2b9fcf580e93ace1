/*
 * Accepts only application types that ApplicationTypes does not contain.
 */
package com.jetbrains.toolbox

class ApplicationTypeFilter : ApplicationFilter() {
    override fun acceptsApplicationType(applicationType: String): Boolean {
        return !ApplicationTypes.contains(applicationType)
    }
}
