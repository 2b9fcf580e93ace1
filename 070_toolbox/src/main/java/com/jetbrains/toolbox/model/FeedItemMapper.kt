/*
 * Converts a PluginDescriptor into serializable FeedItemData, passing the icon URL through
 * DataUrlCache.cacheDataUrl before storing it.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.DataUrlCache

/**
 * Mapper class to map PluginDescriptor to FeedItemData
 */
class FeedItemMapper private constructor() {

    /**
     * The descriptor's name fills both title and subtitle, its version goes into description, and
     * its build becomes releaseDate.
     */
    fun toFeedItemData(feedItem: PluginDescriptor) =
        FeedItemData(
            id = feedItem.idField,
            title = feedItem.nameField,
            subtitle = feedItem.nameField,
            iconUrl = DataUrlCache.cacheDataUrl(feedItem.iconUrl),
            description = feedItem.version,
            majorVersion = feedItem.majorVersion,
            releaseDate = feedItem.build
        )
}
