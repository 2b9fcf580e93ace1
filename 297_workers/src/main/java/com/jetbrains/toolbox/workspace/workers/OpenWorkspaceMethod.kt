/*
 * Binds a client and one open method id, so callers open a workspace by passing only the entity.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.DaemonWorkspacesWsApi
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity

internal class OpenWorkspaceMethod(
    private val api: DaemonWorkspacesWsApi,
    private val openMethodId: OpenMethodId
) {

    /**
     * Forwards the entity's id and returns openWorkspace's Boolean unchanged.
     */
    suspend operator fun invoke(workspace: WorkspaceEntity): Boolean = openWorkspace(api, workspace.id, openMethodId)

}
