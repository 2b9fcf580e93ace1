/*
 * Interface contract for refreshing a remote application feed via a suspend call, exposing feed
 * items, patch items and a Unit slot for update notifications.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem

interface RemoteApplicationsAccess {
    suspend fun updateRemoteFeed(visibleProgress: Boolean = false): Boolean

    val remoteFeed: List<RemoteFeedItem>

    val remotePatches: List<RemotePatchItem>

    val onRemoteFeedUpdated: Slot<Unit>
}
