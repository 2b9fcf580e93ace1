/*
 * Contract to test a remote feed item for support and to install it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem

interface RemoteFeedItemInstallHandler {
  fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean

  suspend fun installFeedjetItem(feedItem: RemoteFeedItem)
}
