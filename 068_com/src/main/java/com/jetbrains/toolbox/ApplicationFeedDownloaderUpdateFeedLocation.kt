/*
 * Forwards one feed location with its header, progress, session and status to the downloader's
 * updateFeed and returns that flow unchanged.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

private suspend fun ApplicationFeedDownloader.updateFeedForLocation(
  location: FeedLocation,
  authorizationHeader: String?,
  progress: ActionProgress,
  session: DownloadSession,
  status: FeedDownloadStatus,
): Flow<ParsedFeed> = updateFeed(location, authorizationHeader, progress, session, status)
