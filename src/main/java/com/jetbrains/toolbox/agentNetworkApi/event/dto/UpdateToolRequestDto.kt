/*
 * Serializable payload carrying a single RemoteChannelId; as a data class it compares by that
 * value.
 */
package com.jetbrains.toolbox.agentNetworkApi.event.dto

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.serialization.Serializable

@Serializable
public data class UpdateToolRequestDto(
  val channelId: RemoteChannelId,
)
