/*
 * Watches the single IDE process that reports a remote dev status and keeps the client's link
 * current. A backend connection notice is held in a child coroutine while each link refresh signal
 * builds a new ForwardedConnectionUpdater that shares the caller's Ref holders. Collecting a
 * shared flow does not end on its own, so watch returns only through cancellation or failure,
 * which also cancels the notice.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class ProcessStatusWatcher(
    private val processesWithRemoteDevStatus: List<Pair<ToolProcess, ToolRemoteDevStatus>>,
    private val state: ClientConnectionHandlerState,
    private val envId: DevEnvironmentId,
    private val forwardedConnection: Ref.ObjectRef<ForwardedConnection?>,
    private val interfaces: RawInterfaces,
    private val env: DevEnvironment,
    private val lastSentLink: Ref.ObjectRef<String?>
) {
    suspend fun watch() = coroutineScope {
        launch { BackendConnectionHolder(state, envId).hold() }
        // single() throws unless the list has exactly one entry.
        val status = processesWithRemoteDevStatus.single().second

        // collectLatest cancels an update still in progress when a new refresh arrives.
        state.linkRefreshFlow.collectLatest {
            ForwardedConnectionUpdater(status, state, forwardedConnection, interfaces, env, lastSentLink).update()
        }
    }
}
