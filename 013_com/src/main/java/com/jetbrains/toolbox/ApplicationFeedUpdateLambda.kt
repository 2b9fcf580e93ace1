/*
 * Fetches a feed page by URL, reading the loader, task, client and listener from one shared
 * context.
 */
package com.jetbrains.toolbox

import Zc.Zb.Zb.ZCT

internal class ApplicationFeedUpdateLambda(private val feed: FeedLoadContext) {

    suspend fun invokeSuspend(feedUrl: String): ZCT<ArtifactRef> {
        return feed.itemLoader.fetchPage(feedUrl, feed.session, feed.downloader, feed.progressListener)
    }
}
