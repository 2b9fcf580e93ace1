/*
 * Holds one feed's items, patches, po URL map, source, enterprise plugin hashes and the feed
 * locations used, and exposes them through FeedV1. Equality and hashing compare all six properties
 * by value, so two feeds built from equal lists and maps count as equal.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.FeedSource

class RemoteFeed(
    override val feedItems: List<RemoteFeedItem>,
    override val patches: List<RemotePatchItem>,
    val poUrls: Map<String, String>,
    val source: FeedSource,
    override val enterprisePluginHashes: Map<PluginId, List<String>>,
    val usedFeeds: List<FeedLocation>
) : FeedV1 {
    companion object {
        /**
         * Builds a feed whose collections are all empty; the source falls back to
         * FeedSource.Undefined when none is given.
         */
        fun empty(source: FeedSource = FeedSource.Undefined) =
            RemoteFeed(
                feedItems = emptyList(),
                patches = emptyList(),
                poUrls = emptyMap(),
                source = source,
                enterprisePluginHashes = emptyMap(),
                usedFeeds = emptyList()
            )
    }
    override fun toString(): String =
        "RemoteFeed(feedItems=$feedItems, patches=$patches, poUrls=$poUrls, source=$source, enterprisePluginHashes=$enterprisePluginHashes, usedFeeds=$usedFeeds)"

    /**
     * Folds in each property's hash in the same order that equals checks them, multiplying the
     * running value by 31 before each addition.
     */
    override fun hashCode(): Int {
        var result = feedItems.hashCode()
        result = 31 * result + patches.hashCode()
        result = 31 * result + poUrls.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + enterprisePluginHashes.hashCode()
        result = 31 * result + usedFeeds.hashCode()
        return result
    }

    /**
     * Stops at the first differing property; only RemoteFeed instances can match, so another
     * FeedV1 with identical content is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteFeed) return false
        if (feedItems != other.feedItems) return false
        if (patches != other.patches) return false
        if (poUrls != other.poUrls) return false
        if (source != other.source) return false
        if (enterprisePluginHashes != other.enterprisePluginHashes) return false
        if (usedFeeds != other.usedFeeds) return false
        return true
    }
}
