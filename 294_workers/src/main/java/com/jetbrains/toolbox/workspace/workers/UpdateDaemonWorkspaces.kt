/*
 * Forwards a list of daemon workspaces to updateWorkspaces as its items, along with the
 * environments API, the workspaces API and the icon service, and adds no logic of its own.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.environments.client.DaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace

suspend fun updateDaemonWorkspaces(
  environmentsApi: DaemonEnvironmentsApi,
  workspaceApi: DaemonWorkspacesApi,
  iconService: IconService,
  workspaces: List<Workspace>,
) {
  updateWorkspaces(
    environmentsApi = environmentsApi,
    workspaceApi = workspaceApi,
    iconService = iconService,
    items = workspaces,
  )
}
