/*
 * Forwards each incoming network progress state to the wrapped collector after converting it with
 * the manager's toProgressState, one emission per input.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.common.ProgressState
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressStateMapCollector(
    val collector: FlowCollector<ProgressState>,
    val manager: RemoteToolStateManager
) : FlowCollector<NetworkProgressState> {

    override suspend fun emit(value: NetworkProgressState) {
        collector.emit(manager.toProgressState(value))
    }

}
