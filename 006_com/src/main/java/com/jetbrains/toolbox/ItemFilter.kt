/*
 * Provides type-based filtering: subclasses supply acceptsType, and the three public filter
 * methods apply it to patches, feed releases and installed items. Each public method goes through
 * a private adapter that picks out the string to test. The results keep the input order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.Patch

abstract class ItemFilter {
    abstract fun acceptsType(applicationType: String): Boolean

    private fun acceptsProduct(item: Patch): Boolean {
        return acceptsType(item.applicationType)
    }

    private fun acceptsRelease(item: FeedItem2): Boolean {
        return acceptsType(item.applicationType)
    }

    /**
     * Installed items are tested by their name, so acceptsType receives names as well as
     * application types.
     */
    private fun acceptsItem(item: InstalledItem): Boolean {
        return acceptsType(item.name)
    }


    fun filterProducts(list: List<Patch>): List<Patch> {
        return list.filter(this::acceptsProduct)
    }

    fun filterReleases(list: List<FeedItem2>): List<FeedItem2> {
        return list.filter(this::acceptsRelease)
    }

    fun filterItems(list: List<InstalledItem>): List<InstalledItem> {
        return list.filter(this::acceptsItem)
    }
}
