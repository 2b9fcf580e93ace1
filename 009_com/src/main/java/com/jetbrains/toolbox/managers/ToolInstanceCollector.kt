/*
 * Converts channel states into tool instances for a downstream collector.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlinx.coroutines.flow.FlowCollector

private class ToolInstanceCollector(private val downstream : FlowCollector<ToolInstance>) : FlowCollector<ChannelState> {
    /**
     * States whose tool is not an InstalledTool are dropped without emitting, so downstream sees
     * only installed tools, each paired with its channel.
     */
    override suspend fun emit(value: ChannelState) {
        (value.tool as? InstalledTool)?.let {
            downstream.emit(ToolInstance(value.channel, it))
        }
    }
}
