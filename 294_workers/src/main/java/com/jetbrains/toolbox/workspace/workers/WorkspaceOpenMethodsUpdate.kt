/*
 * Forwards a workspace's open methods, together with the websocket API and icon service, unchanged
 * to updateOpenMethods, which does the actual update.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.DaemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity

internal suspend fun updateWorkspaceOpenMethods(
  workspacesWsApi: DaemonWorkspacesWsApi,
  iconService: IconService,
  workspace: WorkspaceEntity,
  methods: List<OpenMethod>
) {
  updateOpenMethods(workspacesWsApi, iconService, workspace, methods)
}
