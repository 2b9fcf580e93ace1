/*
 * Asks the daemon API to delete the workspace whose id, in string form, the removal request
 * carries.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest

internal suspend fun deleteWorkspaceById(workspaceApi: DaemonWorkspacesApi, request: RemoveWorkspaceRequest) {
  workspaceApi.deleteWorkspace(request.workspaceId.toString())
}
