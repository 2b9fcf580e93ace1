/*
 * Turns resolver.collectForName into a suspend call of one name; task, downloader and outcome are
 * fixed at construction.
 */
package com.jetbrains.toolbox

import b.a.b.D_

internal class ApplicationFeedRefreshLambda(
    private val resolver: ModuleResolver,
    private val request: DownloadTask,
    private val settings: HttpDownloader,
    private val callback: Outcome
) {

    suspend operator fun invoke(it: String): D_<FeedEnvelope> {
        return resolver.collectForName(it, request, settings, callback)
    }
}
