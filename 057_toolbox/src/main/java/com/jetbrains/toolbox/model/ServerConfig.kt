/*
 * Serializable server setting that pairs an on/off flag and an OrderedItem address with nullable
 * ChannelSettings credentials.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
  val enabled: Boolean,
  val address: OrderedItem,
  val credentials: ChannelSettings?
)
