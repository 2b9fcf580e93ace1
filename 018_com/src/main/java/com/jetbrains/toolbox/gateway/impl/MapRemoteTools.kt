/*
 * Turns remote channel and tool description pairs into local ones, fetching all data the
 * descriptions refer to in one batch first.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription

private suspend fun RemoteToolStateManager.mapRemoteTools(input: Pair<List<Pair<RemoteChannelId, ToolDescriptionDto>>, Map<ChannelId, ChannelState>>): List<Pair<ChannelId, ToolDescription>> {
    val (remote, localStates) = input
    // Ids from every description are joined into one list, so a single call covers them all,
    // duplicates included.
    val ids = remote.flatMap { it.second.allDataIds }
    val snapshot = remoteDataManager.getAll(ids)
    // The output keeps the order and length of the remote list, and every entry shares the same
    // local states and snapshot.
    return remote.map { (remoteChannelId, toolDescriptionDto) -> Pair(DtoMappers.toLocal(remoteChannelId), toToolDescription(toolDescriptionDto, localStates, snapshot, publishCoroutineScope)) }
}
