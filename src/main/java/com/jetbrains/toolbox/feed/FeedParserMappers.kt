package com.jetbrains.toolbox.feed

/** The feed parser's settings for the bundled feed: the OS filter and the enterprise link mapping of locations and items. */
internal val feedParserOsFilter: (String) -> Boolean = ::acceptOS

internal fun feedParserLocationMapper(linkUpdater: LinkUpdater): (FeedLocation) -> FeedLocation = linkUpdater::updateIfNeeded

internal fun feedParserFeedMapper(linkUpdater: LinkUpdater): (RemoteFeedItem) -> RemoteFeedItem = linkUpdater::updateIfNeeded
