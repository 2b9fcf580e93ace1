/*
 * Queries RemoveWorkspaceRequest entities with each() and, through launchOnEach, runs
 * removeWorkspaceEntity for each matched request using the shared API client.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

internal suspend fun syncRemoveWorkspaces(workspaceApi: DaemonWorkspacesApi, )  {
  RemoveWorkspaceRequest.each().launchOnEach {
    removeWorkspaceEntity(workspaceApi, it,)
  }
}
