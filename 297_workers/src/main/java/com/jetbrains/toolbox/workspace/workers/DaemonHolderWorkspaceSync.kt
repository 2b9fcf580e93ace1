/*
 * Starts workspace synchronization for one daemon client by building three API clients from the
 * holder and launching three background coroutines in the caller's scope. It then suspends in the
 * workspaces stream call, which hands incoming workspace lists to a WorkspacesChannelCollector.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.environments.client.daemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.daemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.daemonWorkspacesWsApi
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.workspace.WorkspaceId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class DaemonHolderWorkspaceSync {
    suspend operator fun invoke(scope: CoroutineScope, holder: DaemonClientHolder) {
        val workspaceApi = holder.daemonClient.daemonWorkspacesApi()
        val workspacesWsApi = holder.daemonClient.daemonWorkspacesWsApi()
        val environmentsApi = holder.daemonClient.daemonEnvironmentsApi()

        // Jobs launched here belong to the caller's scope, not to this call, so they keep running
        // after invoke returns until that scope is cancelled.
        scope.launch { workspaceApiLoop(workspaceApi) }

        // A single instance, starting empty, is passed to both coroutines below, so they share the
        // same map state.
        val openMethodsByWorkspaceId = MutableStateFlow<Map<WorkspaceId, List<OpenMethodId>>>(emptyMap())
        scope.launch { watchOpenMethods(workspacesWsApi, openMethodsByWorkspaceId) }
        scope.launch { applyOpenMethods(openMethodsByWorkspaceId, workspacesWsApi) }

        // The collector's invoke is passed as a function reference and receives the channel of
        // workspace lists.
        workspacesWsApi.workspaces(
            WorkspacesChannelCollector(workspaceApi, environmentsApi)::invoke
        )
    }
}
