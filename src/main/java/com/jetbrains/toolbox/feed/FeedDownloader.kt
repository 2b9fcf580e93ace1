package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.network.DownloadSession
import kotlinx.datetime.Instant

/**
 * Downloads feeds from their locations, following includes; [speculative] also re-requests the locations cached from the last update.
 */
interface FeedDownloader {
    suspend fun updateFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean): ApplicationFeedDownloaderResult
    suspend fun downloadFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean): UpdateFeedResult
}

/** The feeds of one download, each under the requested location it was reached from. */
data class UpdateFeedResult(val success: Boolean, val parseResults: List<ParsedFeed>)

data class ParsedFeed(val originalLocation: FeedLocation, val cachedAt: Instant, val eTag: String?, val items: FeedV1Json)

/** The download session and the status that all feeds of one update share. */
internal data class Context(val session: DownloadSession, val status: FeedDownloadStatus)

internal data class FeedDownloadStatus(var successful: Boolean = false, var suppressError: Boolean = false)
