/*
 * Reads workspace batches from a channel as a flow, debounces them, and passes each remaining
 * batch to an upsert action built once from the two daemon APIs and the icon service.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.environments.client.DaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce

private class DebouncedWorkspaceSyncCollector(
    private val environmentsApi: DaemonEnvironmentsApi,
    private val workspaceApi: DaemonWorkspacesApi,
    private val iconService: IconService
) {
    /**
     * Suspends until the channel closes or the caller is cancelled; consumeAsFlow consumes the
     * channel, so no other reader should share it.
     */
    @OptIn(FlowPreview::class)
    suspend operator fun invoke(
        incoming: ReceiveChannel<List<Workspace>>
    ) {
        val upsert = workspaceSyncAction(
            environmentsApi = environmentsApi,
            workspaceApi = workspaceApi,
            iconService = iconService
        )
        // Only the latest batch after a short quiet period is synced
        incoming.consumeAsFlow()
            .debounce(100.toDuration(DurationUnit.MILLISECONDS))
            .collectLatest { workspaces -> upsert(workspaces) }
    }
}
