/*
 * Turns each emitted channel-state map into a list of its channel ids, with the toolbox id removed
 * and the map's key order kept, and forwards that list.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

class ToolboxExcludingChannelIdsCollector<T>(private val downstream: FlowCollector<List<ChannelId>>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        downstream.emit((value as Map<ChannelId, ChannelState>).keys.filter { it != WellKnownChannelId.toolbox })
    }
}
