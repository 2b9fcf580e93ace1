/*
 * Presents a network progress-state flow as a ProgressState flow: each collection runs the source
 * through a fresh ProgressStateMapCollector, so the mapping is applied separately for every
 * collector.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.common.ProgressState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressStateMapFlow(
    val source: Flow<NetworkProgressState>,
    val manager: RemoteToolStateManager
) : Flow<ProgressState> {

    override suspend fun collect(collector: FlowCollector<ProgressState>) {
        source.collect(ProgressStateMapCollector(collector, manager))
    }


}
