package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem

/**
 * Handler for feed items.
 */
public interface FeedItemHandler {
    /**
     * Verifies if an item is accepted for later processing
     */
    public fun isAccepted(feedItem: FeedItem): Boolean

    /**
     * Processes an accepted feed item.
     */
    public suspend fun processItem(feedItem: FeedItem)
}
