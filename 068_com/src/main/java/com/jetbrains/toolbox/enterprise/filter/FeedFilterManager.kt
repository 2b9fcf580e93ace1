/*
 * Declares a suspending step that takes a feed download result and returns another.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.feed.ApplicationFeedDownloaderResult

interface FeedFilterManager {

    suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult
}
