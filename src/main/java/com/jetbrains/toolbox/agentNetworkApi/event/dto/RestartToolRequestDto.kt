/*
 * Serializable payload carrying only the RemoteChannelId that a restart-tool request refers to.
 */
package com.jetbrains.toolbox.agentNetworkApi.event.dto

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId

import kotlinx.serialization.Serializable

@Serializable
data class RestartToolRequestDto(
    val channelId: RemoteChannelId,
)
