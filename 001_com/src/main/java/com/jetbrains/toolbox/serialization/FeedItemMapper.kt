/*
 * Builds a FeedItem from an AppDescriptor, running the icon URL through
 * DataUrlCache.instance.parseDataUrl and copying the other values as named arguments.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.DataUrlCache

class FeedItemMapper
{
    fun toFeedItem(feedItem: AppDescriptor): FeedItem = FeedItem(id = feedItem.id, name = feedItem.name2, version = feedItem.name2, iconUrl = DataUrlCache.instance.parseDataUrl(feedItem.iconUrl), description = feedItem.version, model = feedItem.majorVersionInfo, releaseNotes = feedItem.build)
}
