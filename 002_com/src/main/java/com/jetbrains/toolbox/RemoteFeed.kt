package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service

/**
 * Holds the FeedV1 contents plus poUrls and the FeedSource.
 */
data class RemoteFeed(
    override val feedItems: List<RemoteFeedItem>,
    override val patches: List<RemotePatchItem>,
    override val services: List<Service>,
    override val plugins: List<Plugin>,
    val poUrls: Map<String, String>,
    val source: FeedSource
) : FeedV1
