/*
 * Runs removeWorkspace for a removal request inside request.useEntity, passing the same API client
 * and request through unchanged.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest

import fleet.kernel.useEntity

internal suspend fun removeWorkspaceEntity(workspaceApi: DaemonWorkspacesApi, request: RemoveWorkspaceRequest, ) {
  request.useEntity { removeWorkspace(workspaceApi, request) }
}
