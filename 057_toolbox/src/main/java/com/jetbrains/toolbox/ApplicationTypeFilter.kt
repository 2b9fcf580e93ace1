/*
 * Accepts an application type only when VsInstanceCompanionHolder.isVsInstance returns false for
 * it.
 */
package com.jetbrains.toolbox

class ApplicationTypeFilter : ApplicationFilter() {
    override fun accepts(applicationType: String) = !VsInstanceCompanionHolder.isVsInstance(applicationType)
}
