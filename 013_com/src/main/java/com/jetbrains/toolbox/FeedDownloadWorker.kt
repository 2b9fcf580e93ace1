/*
 * Forwards one feed URL to the task's downloader with the task's HTTP client, options and context,
 * rethrowing IllegalStateException unchanged.
 */
package com.jetbrains.toolbox

class FeedDownloadWorker(private val outer: FeedDownloadTask) {

    suspend operator fun invoke(url: String) = try {
        outer.downloader.downloadFeed(url, outer.httpClient, outer.downloadOptions, outer.downloadContext)
    }
    catch( e: IllegalStateException) {
        throw e
    }
}
