/*
 * Receives NetworkProgressState values and converts each one through manager.toProgressState
 * before emitting it to the downstream collector, so every input yields exactly one output, in
 * order.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.common.ProgressState
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressStateMapCollector(
    private val downstream: FlowCollector<ProgressState>,
    private val manager: RemoteToolStateManager,
) : FlowCollector<NetworkProgressState> {

    override suspend fun emit(value: NetworkProgressState) {
        downstream.emit(manager.toProgressState(value))
    }
}
