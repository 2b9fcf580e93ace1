/*
 * Bundles the downloader with a fixed progress reporter, session and status, so each load call
 * needs only a feed location and returns the downloader's flow unchanged.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal class FeedUpdateFlow(
    private val downloader: ApplicationFeedDownloader,
    private val progress: ActionProgress,
    private val session: DownloadSession,
    private val status: FeedDownloadStatus
) {
    suspend fun load(location: FeedLocation): Flow<ParsedFeed> {
        val result = downloader.updateFeed(location, progress, session, status)
        return result
    }
}
