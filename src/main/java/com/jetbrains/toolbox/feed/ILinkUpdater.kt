package com.jetbrains.toolbox.feed

/** Points a feed location at the enterprise server where one serves this machine. */
interface ILinkUpdater {
    fun updateIfNeeded(location: FeedLocation): FeedLocation
}
