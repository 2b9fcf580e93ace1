/*
 * Maps NetworkProgressState to ProgressState lazily: each collect subscribes to upstream anew and
 * wraps the caller's collector in a ProgressStateMapCollector. The conversion runs in the
 * collecting coroutine, and upstream exceptions reach the caller unchanged.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.common.ProgressState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressStateMapFlow(
    private val upstream: Flow<NetworkProgressState>,
    private val manager: RemoteToolStateManager,
) : Flow<ProgressState> {

    override suspend fun collect(collector: FlowCollector<ProgressState>) {
        upstream.collect(
            ProgressStateMapCollector(
                downstream = collector,
                manager = manager,
            )
        )
    }
}
