/*
 * Records timestamped history actions for feed items, chooses the active item and an
 * instant-rollback item from the items on disk, and supplies a remote rollback item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.time.Instant

interface ApplicationHistory {
    fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant = Instant.now())

    fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem?

    fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem

    fun getRollbackItem(): RemoteFeedItem?
}
