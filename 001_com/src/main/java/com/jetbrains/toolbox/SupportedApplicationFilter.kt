/*
 * Accepts exactly the application types for which Holder2.matches returns false.
 */
package com.jetbrains.toolbox

class SupportedApplicationFilter : ItemFilter() {
    override fun acceptsApplicationType(applicationType: String): Boolean {
        return !Holder2.matches(applicationType)
    }
}
