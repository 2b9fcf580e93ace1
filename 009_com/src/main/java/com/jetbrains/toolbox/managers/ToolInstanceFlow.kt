/*
 * Adapts a flow of channel states into a flow of tool instances; each collection subscribes to the
 * source anew and skips states without an installed tool.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ToolInstanceFlow(private val source: Flow<ChannelState>) : Flow<ToolInstance> {
    override suspend fun collect(collector: FlowCollector<ToolInstance>) {
        source.collect(ToolInstanceCollector(collector))
    }
}
