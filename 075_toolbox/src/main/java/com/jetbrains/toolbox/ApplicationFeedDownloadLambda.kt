/*
 * Binds a resolver, task, downloader and outcome so that a feed lookup needs only a name string.
 */
package com.jetbrains.toolbox

import b.a.b.D_

internal class ApplicationFeedDownloadLambda(
    private val resolver: ModuleResolver,
    private val request: DownloadTask,
    private val settings: HttpDownloader,
    private val callback: Outcome
) {
    /**
     * Each call forwards to collectForName with the bound arguments.
     */
    suspend operator fun invoke(it: String): D_<FeedEnvelope> = resolver.collectForName(it, request, settings, callback)
}
