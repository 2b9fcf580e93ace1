/*
 * Starts a removal job for each RemoveWorkspaceRequest entity, handing the request and the daemon
 * API to removeWorkspaceEntity.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

internal suspend fun launchRemoveWorkspaces(workspaceApi: DaemonWorkspacesApi) = launchOnEach(each(RemoveWorkspaceRequest)) { request ->
  removeWorkspaceEntity(workspaceApi, request)
}
