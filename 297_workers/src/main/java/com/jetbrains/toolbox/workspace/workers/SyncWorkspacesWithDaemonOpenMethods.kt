package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.DaemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * For every workspace entity, pushes its open methods to the daemon whenever they change.
 */
internal suspend fun syncOpenMethodsByWorkspace(
    openMethodsByWorkspaceId: MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>,
    workspacesWsApi: DaemonWorkspacesWsApi,
) {
    // Each workspace watches only its own entry: a missing entry is sent as an empty list, an
    // unchanged list is not sent again, and a newer list cancels an update still running.
    each(WorkspaceEntity).launchOnEach { workspace ->
        openMethodsByWorkspaceId
            .map { it[workspace.id].orEmpty() }
            .distinctUntilChanged()
            .collectLatest { values -> workspacesWsApi.updateOpenMethods(workspace, values) }
    }
}
