/*
 * Opens the daemon's open-methods subscription and passes its incoming channel to
 * collectOpenMethods, which keeps the shared state flow updated.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.DaemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The collector runs inside the openMethodsByWorkspace callback, and this function returns that
 * call's result.
 */
internal suspend fun syncOpenMethods(
  workspacesWsApi: DaemonWorkspacesWsApi,
  openMethodsByWorkspaceId: MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>,
) = workspacesWsApi.openMethodsByWorkspace { incoming ->
  collectOpenMethods(incoming, openMethodsByWorkspaceId)
}
