package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.tools.model.FeedSource

/**
 * Whether the feed came from Toolbox Enterprise (IDE Services): the sources that name an IDE
 * Services host.
 */
val FeedSource.isFromTbe: Boolean
    get() = this is FeedSource.Ides || this is FeedSource.EmbeddedIdes
