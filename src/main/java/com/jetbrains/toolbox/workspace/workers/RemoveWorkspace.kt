/*
 * Deletes one workspace by calling the daemon workspaces API with the request's workspace id
 * converted to its string form.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest

internal suspend fun removeWorkspace(
    workspaceApi: DaemonWorkspacesApi,
    request: RemoveWorkspaceRequest,
    ) {
    workspaceApi.deleteWorkspace(request.workspaceId.toString())
}
