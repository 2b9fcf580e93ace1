/*
 * Serializable proxy setting that pairs an on/off flag with a ChannelSettings credentials value,
 * which may be null.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ProxyConfig(
  val enabled: Boolean,
  val credentials: ChannelSettings?
)
