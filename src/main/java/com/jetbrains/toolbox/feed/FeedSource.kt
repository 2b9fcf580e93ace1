package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.tools.model.FeedSource

/**
 * Whether the feed came from Toolbox Enterprise (IDE Services): the sources that name an IDE
 * Services host.
 */
val FeedSource.isFromTbe: Boolean
    get() = this is FeedSource.Ides || this is FeedSource.EmbeddedIdes

/**
 * The source RemoteApplications gives a feed when at least one of its filters came from Toolbox
 * Enterprise (IDE Services); the filter names no host, so none is kept.
 */
val FEED_FROM_TBE: FeedSource = FeedSource.Ides(host = "")

/** The source RemoteApplications gives every other feed. */
val FEED_NOT_FROM_TBE: FeedSource = FeedSource.Undefined
