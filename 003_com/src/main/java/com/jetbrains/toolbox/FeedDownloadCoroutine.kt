/*
 * Wraps a feed fetch as a callable that binds the downloader, session, fetcher and result, so each
 * call supplies only the URL.
 */
package com.jetbrains.toolbox

import b.a.b.D_

internal class FeedDownloadCoroutine(val `this$0`: ApplicationFeedDownloader, val `$feedOptions`: ActionSession, val `$fetch`: HttpFetcher, val `$client`: OperationResult) {
   public suspend operator fun invoke(url: String): D_<out FeedEnvelope> {
      return this.`this$0`.fetchFeed(url, this.`$feedOptions`, this.`$fetch`, this.`$client`);
   }
}
