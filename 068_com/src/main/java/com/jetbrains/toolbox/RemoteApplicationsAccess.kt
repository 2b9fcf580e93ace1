package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

interface RemoteApplicationsAccess {
    suspend fun updateRemoteFeed(visibleProgress: Boolean = false): Boolean

    val remoteFeed: List<RemoteFeedItem>

    val remotePatches: List<RemotePatchItem>

    val onRemoteFeedUpdated: Slot<Unit>
}
