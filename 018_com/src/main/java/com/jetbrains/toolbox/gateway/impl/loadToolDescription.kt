/*
 * Maps an optional tool description DTO and its per-channel states to a ToolDescription, loading
 * the data it references through the remote data manager.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription

private suspend fun RemoteToolStateManager.loadToolDescription(
    toolWithStates: Pair<ToolDescriptionDto?, Map<ChannelId, ChannelState>>
): ToolDescription? {
    val (tool, states) = toolWithStates
    // The ?. call returns null for a null tool and skips getAll.
    return tool?.toToolDescription(states, remoteDataManager.getAll(tool.allDataIds), publishCoroutineScope)
}
