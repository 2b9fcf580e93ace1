/*
 * Binds a loader, task, HTTP client and progress listener so a feed page can be fetched given only
 * its URL.
 */
package com.jetbrains.toolbox

import Zc.Zb.Zb.ZCT

internal class ApplicationFeedLoadLambda(
    private val itemLoader: ItemLoader,
    private val session: DownloadTask,
    private val downloader: HttpClient,
    private val progressListener: Result2) {

    suspend fun invokeSuspend(feedUrl: String): ZCT<ArtifactRef> {
        return itemLoader.fetchPage(feedUrl, session, downloader, progressListener)
    }
}
