/*
 * Contract for a handler that first reports whether it accepts a feed item and then processes it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedItem

interface FeedItemHandler {
  fun canHandle(feedItem: FeedItem): Boolean

  suspend fun handle(feedItem: FeedItem)
}
