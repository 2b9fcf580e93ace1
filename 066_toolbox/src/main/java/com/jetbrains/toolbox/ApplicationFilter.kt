/*
 * Keeps the elements of lists of installed items, builds or products whose application type passes
 * a single abstract check. Each private predicate reads the type from its element kind
 * (applicationName for installed items), and each public filter returns the passing elements in
 * their original order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildPatch
import com.jetbrains.toolbox.serialization.Defaults2

abstract class ApplicationFilter {
    private fun isItemAllowed(item: InstalledItem): Boolean {
        return acceptsApplicationType(item.applicationName)
    }

    private fun isBuildAllowed(item: BuildPatch): Boolean {
        return acceptsApplicationType(item.applicationType)
    }

    private fun isProductAllowed(item: Defaults2): Boolean {
        return acceptsApplicationType(item.applicationType)
    }

    /**
     * Subclasses decide acceptance; it is called once per element on every filter call.
     */
    abstract fun acceptsApplicationType(applicationType: String): Boolean

    fun filterBuilds(list: List<BuildPatch>): List<BuildPatch> {
        return list.filter(::isBuildAllowed)
    }

    fun filterProducts(list: List<Defaults2>): List<Defaults2> {
        return list.filter(::isProductAllowed)
    }

    fun filterItems(list: List<InstalledItem>): List<InstalledItem> {
        return list.filter(::isItemAllowed)
    }
}
