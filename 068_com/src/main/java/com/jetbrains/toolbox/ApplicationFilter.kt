/*
 * Lets a subclass decide, by application type alone, which local feed items, remote feed items and
 * remote patches to keep. Each filter method runs the same loop: the private accept overload
 * passes the item's applicationType to the abstract accept, and items that pass are copied into a
 * new list in input order, leaving the input list unchanged. When
 * ApplicationManagerImpl.iterationGuard() returns non-null, each method stops after the first kept
 * item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem

abstract class ApplicationFilter {

    private fun accept(item: LocalFeedItem): Boolean {
        return accept(item.applicationType)
    }

    private fun accept(item: RemotePatchItem): Boolean {
        return accept(item.applicationType)
    }

    private fun accept(item: RemoteFeedItem): Boolean {
        return accept(item.applicationType)
    }

    /**
     * Subclasses return true to keep items of this type; every filter method depends on this
     * answer alone.
     */
    abstract fun accept(applicationType: String): Boolean

    fun filterLocalItems(list: List<LocalFeedItem>): List<LocalFeedItem> {
        val guard = ApplicationManagerImpl.iterationGuard()
        val filtered = ArrayList<LocalFeedItem>()

        for (item in list) {
            if (!this.accept(item)) {
                continue
            }
            filtered.add(item)
            if (guard != null) {
                break
            }
        }

        return filtered
    }


    fun filterFeeds(list: List<RemoteFeedItem>): List<RemoteFeedItem> {
        val guard = ApplicationManagerImpl.iterationGuard()
        val filtered = ArrayList<RemoteFeedItem>()

        for (item in list) {
            if (!this.accept(item)) {
                continue
            }
            filtered.add(item)
            if (guard != null) {
                break
            }
        }

        return filtered
    }

    fun filterPatches(list: List<RemotePatchItem>): List<RemotePatchItem> {
        val guard = ApplicationManagerImpl.iterationGuard()
        val filtered = ArrayList<RemotePatchItem>()

        for (item in list) {
            if (!this.accept(item)) {
                continue
            }
            filtered.add(item)
            if (guard != null) {
                break
            }
        }

        return filtered
    }
}
