/*
 * Serializable record tying a remote channel to an optional project path and an optional argument
 * list.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.serialization.Serializable

/**
 * With default decoding settings, arguments may be left out and becomes null, but projectPath must
 * be present, even if it is null.
 */
@Serializable
data class ToolAndProjectInfo(
  val channelId: RemoteChannelId,
  val projectPath: String?,
  val arguments: List<String>? = null,
)
