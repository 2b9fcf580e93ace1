package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.SetDefaultOpenMethodRequest
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Passes the workspace requests raised in the client (remove a workspace, mark it favorite, set its
 * default open method) on to the daemon, each while its request entity lives.
 */
internal suspend fun syncWorkspaceRoots(workspaceApi: DaemonWorkspacesApi) = coroutineScope {
  launch { syncRemoveWorkspaces(workspaceApi) }
  launch { syncSetWorkspaceFavorites(workspaceApi) }
  launch { SetDefaultOpenMethodRequest.each().launchOnEach { it.useEntity { setDefaultOpenMethod(workspaceApi, it) } } }
}
