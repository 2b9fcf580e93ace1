package com.jetbrains.toolbox.feed

/** Applies a feed filter to the downloaded feed. */
interface FeedFilterManager {
    fun filter(result: ApplicationFeedDownloaderResult, filter: FeedFilter): ApplicationFeedDownloaderResult
}

/** Keeps the feed items whose tool and build the filter allows (every one where it names no allowed tools) and does not disallow. */
class FeedFilterManagerImpl : FeedFilterManager {
    override fun filter(result: ApplicationFeedDownloaderResult, filter: FeedFilter): ApplicationFeedDownloaderResult =
        result.copy(feedItems = result.feedItems.filter { item ->
            (filter.allowedTools?.matches(item.toolId, item.build) ?: true) && !filter.disallowedTools.matches(item.toolId, item.build)
        })
}
