package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes the remote feed as state that always holds a current value.
 */
interface RemoteApplicationsAccess {
    val remoteFeed: StateFlow<RemoteFeed>
}
