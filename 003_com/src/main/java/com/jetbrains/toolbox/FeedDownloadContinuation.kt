package com.jetbrains.toolbox

import b.a.b.D_

/**
 * Suspending step that fetches a feed through the owner's source, passing along
 * the owner's session, fetcher and operation.
 */
private class FeedDownloadContinuation(private val owner: FeedHolder) {
    suspend operator fun invoke(url: String): D_<FeedEnvelope> {
        return owner.source.fetchFeed(url, owner.session, owner.fetcher, owner.operation)
    }
}
