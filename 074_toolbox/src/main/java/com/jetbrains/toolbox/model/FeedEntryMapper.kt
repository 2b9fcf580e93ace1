/*
 * Converts a FeedItem into a FeedEntry2 by copying most fields directly, while the icon URL first
 * goes through DataUrlDecoder.cacheDataUrl.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.DataUrlDecoder

object FeedEntryMapper {

    /**
     * Holds no state, so calls need no particular order.
     */
    fun toFeedEntry(feedItem: FeedItem) = FeedEntry2(
        id = feedItem.id,
        name = feedItem.name,
        // url is filled from the name as well
        url = feedItem.name,
        iconUrl = DataUrlDecoder.cacheDataUrl(feedItem.iconUrl),
        description = feedItem.description,
        majorVersion = feedItem.majorVersion,
        summary = feedItem.summary
    )
}
