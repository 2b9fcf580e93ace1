/*
 * Keeps each workspace's open methods in step with a shared state flow: for every WorkspaceEntity
 * it watches only that workspace's entry and passes each changed list to the collector from
 * openMethodsCollector.
 */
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

suspend fun syncOpenMethodsWithWorkspaces(
  openMethodsByWorkspaceId: MutableStateFlow<Map<WorkspaceId, List<OpenMethod>>>,
  workspacesWsApi: DaemonWorkspacesWsApi,
  iconService: IconService,
) {
  each(WorkspaceEntity).launchOnEach { workspace ->
    openMethodsByWorkspaceId
      .map { it[workspace.id] ?: emptyList() }
      .distinctUntilChanged()
      .collectLatest(openMethodsCollector(workspacesWsApi, iconService, workspace))
  }
}
