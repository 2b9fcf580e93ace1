/*
 * Exposes fetchSource as the suspending downloadFeed extension on FeedLoader, passing every
 * argument through unchanged.
 */
package com.jetbrains.toolbox

internal suspend fun FeedLoader.downloadFeed(feedUrl: String, requestOptions: UpdateRequest, httpClientOptions: HttpClientOptions, context: DownloadContext) = fetchSource(feedUrl, requestOptions, httpClientOptions, context)
