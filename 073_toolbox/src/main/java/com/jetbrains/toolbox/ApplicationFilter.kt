package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.UpdateInfo

/**
 * An abstract class representing a filter for applications based on certain criteria.
 * This class provides methods to check if an application type is allowed and to filter lists of applications.
 */
abstract class ApplicationFilter {
    /**
     * Checks if a given application type is allowed.
     *
     * @param applicationType The application type to check.
     * @return `true` if the application type is allowed, `false` otherwise.
     */
    abstract fun isApplicationTypeAllowed(applicationType: String): Boolean

    /**
     * Checks if a given installed item is an accepted entry based on its application type.
     *
     * @param item The installed item to check.
     * @return `true` if the item is an accepted entry, `false` otherwise.
     */
    private fun isAcceptedEntry(item: InstalledItem) = isApplicationTypeAllowed(item.itemName)

    /**
     * Checks if a given update info is an accepted application based on its application type.
     *
     * @param item The update info to check.
     * @return `true` if the application is an accepted application, `false` otherwise.
     */
    private fun isAcceptedApplication(item: UpdateInfo) =
        isApplicationTypeAllowed(item.applicationId)

    /**
     * Checks if a given app manifest is an accepted item based on its application type.
     *
     * @param item The app manifest to check.
     * @return `true` if the item is an accepted item, `false` otherwise.
     */
    private fun isAcceptedItem(item: AppManifest) = isApplicationTypeAllowed(item.appId)

    /**
     * Filters a list of update info objects to include only those that are accepted applications.
     *
     * @param items The list of update info objects to filter.
     * @return The filtered list of update info objects.
     */
    fun filterApplications(items: List<UpdateInfo>) = items.filter(::isAcceptedApplication)

    /**
     * Filters a list of app manifest objects to include only those that are accepted items.
     *
     * @param items The list of app manifest objects to filter.
     * @return The filtered list of app manifest objects.
     */
    fun filterItems(items: List<AppManifest>) = items.filter(::isAcceptedItem)

    /**
     * Filters a list of installed items to include only those that are accepted entries.
     *
     * @param entries The list of installed items to filter.
     * @return The filtered list of installed items.
     */
    fun filterEntries(entries: List<InstalledItem>) = entries.filter(::isAcceptedEntry)
}
