/*
 * Asks the owner's API client to sync the project held by the coroutine.
 */
package com.jetbrains.toolbox

import c.a.CoroutineScope

private class ServiceCallBlock(private val syncProjectList: SyncProjectListCoroutine) {
    suspend fun CoroutineScope.run() {
        syncProjectList.owner.apiClient.syncProject(syncProjectList.project)
    }
}
