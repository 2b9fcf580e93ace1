/*
 * Accepts an application type only when UpdateManager2.matches returns false for it.
 */
package com.jetbrains.toolbox

class ApplicationTypeFilter : ItemFilter() {

    override fun accepts(applicationType: String): Boolean {
        return !UpdateManager2.matches(applicationType)
    }

}
