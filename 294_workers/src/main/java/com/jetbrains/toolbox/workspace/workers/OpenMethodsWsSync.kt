/*
 * Subscribes to the websocket open-methods stream and hands its channel to
 * collectOpenMethodsByWorkspace, which keeps the given state flow updated.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.DaemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.toolbox.platform.workspace.WorkspaceId

import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun DaemonWorkspacesWsApi.syncOpenMethodsWithWs(
  openMethodsByWorkspaceId: MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>
) {
  // returnValue is passed where a ReceiveChannel of WorkspaceOpenMethods lists is required.
  openMethodsByWorkspace { returnValue ->
    collectOpenMethodsByWorkspace(returnValue, openMethodsByWorkspaceId)
  }
}
