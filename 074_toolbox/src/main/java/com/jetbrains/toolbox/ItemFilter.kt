/*
 * Base for filters that decide by application type alone, applying that one test to lists of
 * plugins (Artifact2), products (FeedItem) and app items (AppItem).
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.FeedItem

internal abstract class ItemFilter {
    abstract fun acceptsApplicationType(applicationType: String): Boolean

    /**
     * The three private overloads pass each item kind's applicationType to acceptsApplicationType,
     * so a subclass only implements that single check.
     */
    private fun acceptsItem(item: AppItem): Boolean {
        return this.acceptsApplicationType(item.applicationType)
    }

    private fun acceptsItem(item: Artifact2): Boolean {
        return this.acceptsApplicationType(item.applicationType)
    }

    private fun acceptsItem(item: FeedItem): Boolean {
        return this.acceptsApplicationType(item.applicationType)
    }

    /**
     * Each filter method builds a new list in input order, and an empty input gives an empty list.
     */
    fun filterPlugins(list: List<Artifact2>): List<Artifact2> {
        val selected = ArrayList<Artifact2>()
        val flag = BuildFlags.continueFlag()
        for (element in list) {
            if (!this.acceptsItem(element)) {
                continue
            }
            selected.add(element)
            // When continueFlag() returns zero, iteration ends after the first accepted element,
            // so the result holds at most one entry; filterProducts and filterItems behave the
            // same way.
            if (flag == 0) {
                break
            }
        }
        return selected
    }

    fun filterProducts(list: List<FeedItem>): List<FeedItem> {
        val flag = BuildFlags.continueFlag()
        val selected = ArrayList<FeedItem>()
        for (element in list) {
            if (!this.acceptsItem(element)) {
                continue
            }
            selected.add(element)
            if (flag == 0) {
                break
            }
        }
        return selected
    }

    fun filterItems(list: List<AppItem>): List<AppItem> {
        val flag = BuildFlags.continueFlag()
        val selected = ArrayList<AppItem>()
        for (element in list) {
            if (!this.acceptsItem(element)) {
                continue
            }
            selected.add(element)
            if (flag == 0) {
                break
            }
        }
        return selected
    }
}
