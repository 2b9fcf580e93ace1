/*
 * Serializable plugin record in which only the id is public, while the name and channel list stay
 * private.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

@Serializable
data class EnterprisePluginDescriptor(
  val pluginId: PluginId,
  private val pluginName: String,
  private val availableChannels: List<EnterprisePluginChannel>
)
