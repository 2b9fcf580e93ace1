/*
 * Turns an optional channel id and tool DTO pair, plus the channel states, into a local channel id
 * paired with a tool description.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription

private suspend fun RemoteToolStateManager.loadInstalledTool(
    toolWithStates: Pair<Pair<RemoteChannelId, ToolDescriptionDto>?, Map<ChannelId, ChannelState>>
): Pair<ChannelId, ToolDescription>? {
    val (channelIdWithTool, states) = toolWithStates
    // If the inner pair is null, the function returns null and fetches nothing.
    val (channelId, tool) = channelIdWithTool ?: return null

    // The channel id is mapped by DtoMappers; the tool is mapped with the states, its fetched data
    // and publishCoroutineScope.
    return with(DtoMappers) { channelId.toLocal() } to tool.toToolDescription(states, remoteDataManager.getAll(tool.allDataIds), publishCoroutineScope)
}
