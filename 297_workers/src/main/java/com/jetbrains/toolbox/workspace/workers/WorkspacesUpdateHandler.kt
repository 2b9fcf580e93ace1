/*
 * Holds both API clients, so the collector can pass updateWorkspaces a single workspace list per
 * call.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.environments.client.DaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace

internal class WorkspacesUpdateHandler(
    private val workspaceApi: DaemonWorkspacesApi,
    private val environmentsApi: DaemonEnvironmentsApi
) {
    suspend operator fun invoke(workspaces: List<Workspace>) {
        // This call can be cancelled partway through when WorkspacesChannelCollector receives a
        // newer list.
        updateWorkspaces(workspaceApi, environmentsApi, workspaces)
    }
}
