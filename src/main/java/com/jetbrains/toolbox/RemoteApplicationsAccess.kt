package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes the remote feed as state that always holds a current value.
 */
interface RemoteApplicationsAccess {
    /** Downloads the remote feed anew (the older copies' member). */
    suspend fun updateRemoteFeed()

    val remoteFeed: StateFlow<RemoteFeed>
}
