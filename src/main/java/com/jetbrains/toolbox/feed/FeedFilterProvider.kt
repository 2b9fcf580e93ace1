package com.jetbrains.toolbox.feed

/**
 * A source of restrictions on the feed (allowed and disallowed tools and builds, other feed
 * locations). Null means this source restricts nothing.
 */
interface FeedFilterProvider {
  suspend fun getFeedFilter(): FeedFilter?

  /** The filter already known when the bundled feed is loaded, before any refresh; null where this source has none. */
  val feedFilterForPreloadedFeed: FeedFilter? get() = null
}
