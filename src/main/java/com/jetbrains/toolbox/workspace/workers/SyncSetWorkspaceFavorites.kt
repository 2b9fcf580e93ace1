/*
 * Queries SetWorkspaceFavoriteRequest entities with each() and, through launchOnEach, runs
 * setWorkspaceFavoriteEntity for each matched request using the shared API client.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.SetWorkspaceFavoriteRequest

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

internal suspend fun syncSetWorkspaceFavorites(workspaceApi: DaemonWorkspacesApi, )  {
  SetWorkspaceFavoriteRequest.each().launchOnEach {
    setWorkspaceFavoriteEntity(workspaceApi, it,)
  }
}
