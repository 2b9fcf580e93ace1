/*
 * Supplies an application history that keeps no records: it never offers a rollback, and added
 * entries are discarded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.time.Instant

object DetectedApplicationHistory : ApplicationHistory {
    override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        return null
    }

    override fun getRollbackItem(): RemoteFeedItem? {
        return null
    }

    override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
        // The first item read from disk counts as active; an empty list makes first() throw
        // NoSuchElementException.
        return feedItemsFromDisk.first()
    }

    override fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant) {

    }
}
