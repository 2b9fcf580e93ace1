/*
 * Adapts channel-state emissions into tool instances for a downstream collector.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlinx.coroutines.flow.FlowCollector

internal class ToolInstanceCollector(private val c: FlowCollector<ToolInstance>) : FlowCollector<ChannelState> {
    override suspend fun emit(value: ChannelState) {
        // States whose conversion returns null are dropped without reaching the downstream
        // collector.
        val state = value.toToolInstanceOrNull() ?: return

        c.emit(state)
    }

}
