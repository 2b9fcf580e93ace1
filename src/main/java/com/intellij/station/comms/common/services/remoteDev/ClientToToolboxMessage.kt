package com.intellij.station.comms.common.services.remoteDev

import kotlinx.serialization.Serializable

/**
 * What a JetBrains Client sends to Toolbox over its remote development socket.
 */
@Serializable
sealed interface ClientToToolboxMessage {
  /**
   * The client asks to be connected to the IDE [targetIde] of the environment [environmentId]
   * that the plugin [pluginId] provides (both ids URL-encoded).
   */
  @Serializable
  data class ConnectionRequest(
    val pluginId: String,
    val environmentId: String,
    val targetIde: String,
  ) : ClientToToolboxMessage
}
