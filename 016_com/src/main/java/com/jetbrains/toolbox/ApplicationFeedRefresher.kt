/*
 * Builds a suspending function that, on each call, passes its string and the context's progress,
 * downloader and flag to the loader.
 */
package com.jetbrains.toolbox

import b.a.b.Ea

typealias ApplicationFeedRefresher = suspend (String) -> Ea<FeedChannel>

fun ApplicationFeedRefresher(context: FeedDownloadContext): ApplicationFeedRefresher =
    {
        context.loader.fetchSource(it, context.progress, context.downloader, context.flag)
    }
