/*
 * Fixes the header, progress, session and status once, so each call supplies only a feed location.
 * Each call returns the downloader's `updateFeed` flow unchanged.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal class UpdateFeedForLocation(private val downloader: ApplicationFeedDownloader, private val authorizationHeader: String?, private val progress: ActionProgress, private val session: DownloadSession, private val status: FeedDownloadStatus) {
    suspend operator fun invoke(location: FeedLocation): Flow<ParsedFeed> {
        return this.downloader.updateFeed(location, this.authorizationHeader, this.progress, this.session, this.status)
    }
}
