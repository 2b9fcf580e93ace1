/*
 * Loads a URL's feed through the enclosing job's resolver, task, downloader and outcome.
 */
package com.jetbrains.toolbox

import b.a.b.D_

private class ApplicationFeedLoader(private val outer: FeedDownloadJob) {

    suspend fun load(url: String): D_<FeedEnvelope> {
        return with(outer) { resolver.collectForName(url, task, downloader, outcome)}
    }
}
