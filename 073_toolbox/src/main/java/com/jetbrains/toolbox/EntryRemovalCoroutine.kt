/*
 * Removes a channel from the manager's channel items while holding its mutex.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.sync.withLock

internal suspend fun ToolboxItemManager.entryRemoval(channel: Channel, keys: Set<*>, request:
    InstallRequest, name: String, progress: ProgressController) {
    ToolboxItemManager.getMutex(this).withLock {
       ToolboxItemManager.getChannelItems(this).remove(channel)
       // Called inside the lock, so other holders of this mutex wait until awaitHub returns.
       awaitHub(ToolboxItemManager.getStateFlow(this))
    }
}
