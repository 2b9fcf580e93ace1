/*
 * Turns the channel of workspace lists into a flow, then passes only settled lists to one shared
 * WorkspacesUpdateHandler.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.environments.client.DaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce

internal class WorkspacesChannelCollector(
    private val workspaceApi: DaemonWorkspacesApi,
    private val environmentsApi: DaemonEnvironmentsApi
) {
    suspend operator fun invoke(incoming: ReceiveChannel<List<Workspace>>) {
        incoming
            .consumeAsFlow()
            .debounce(100.milliseconds)
            .collectLatest(WorkspacesUpdateHandler(workspaceApi, environmentsApi)::invoke)
    }
}
