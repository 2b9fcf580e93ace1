/*
 * Exposes a slot of proposed feed items and a suspending install.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem

interface FeedjetManager {

    val proposeInstallItem: Slot<RemoteFeedItem>

    suspend fun installFeedjet(tool: RemoteFeedItem)
}
