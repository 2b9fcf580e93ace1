/*
 * Accepts exactly the application types that EntryFactory.supports rejects.
 */
package com.jetbrains.toolbox

class ApplicationTypeFilter2 : ItemFilter() {
    public override fun acceptsApplicationType(applicationType: String): Boolean {
        return !EntryFactory.supports(applicationType)
    }
}
