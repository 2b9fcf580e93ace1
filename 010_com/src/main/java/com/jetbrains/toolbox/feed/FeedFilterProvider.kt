package com.jetbrains.toolbox.feed

/**
 * A source of restrictions on the feed (allowed and disallowed tools and builds, other feed
 * locations). Null means this source restricts nothing.
 */
interface FeedFilterProvider {
  suspend fun getFeedFilter(): FeedFilter?
}
