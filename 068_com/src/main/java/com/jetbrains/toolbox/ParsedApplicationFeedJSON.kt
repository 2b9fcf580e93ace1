/*
 * Holds one parsed application feed: generation time, included feed locations, items, services,
 * patches and properties, all read-only.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

/**
 * Equality and copy cover all six fields, including list contents.
 */
data class ParsedApplicationFeedJSON(
        val feedGenerationTime: String,
        val includedFeeds: List<FeedLocation>,
        val feedItems: List<RemoteFeedItem>,
        val services: List<ServiceInfo>,
        val patches: List<RemotePatchItem>,
        val properties: FeedProperties
)
