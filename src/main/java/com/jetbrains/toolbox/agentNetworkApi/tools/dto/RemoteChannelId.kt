package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * The id of a tool channel on the remote side of the connection.
 */
@Serializable
@JvmInline
value class RemoteChannelId(val value: String) {
  override fun toString(): String = value
}
