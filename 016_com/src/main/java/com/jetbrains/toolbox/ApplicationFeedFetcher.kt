/*
 * Adapts the context's loader into a suspending function that fetches a feed channel for a given
 * string.
 */
package com.jetbrains.toolbox

import b.a.b.Ea

typealias ApplicationFeedFetcher = suspend (String) -> Ea<FeedChannel>

fun ApplicationFeedFetcher(context: FeedDownloadContext): ApplicationFeedFetcher =
    { context.loader.fetchSource(it, context.progress, context.downloader, context.flag) }
