/*
 * Models a tool channel's states as a serializable sealed hierarchy, where every state carries its
 * channel, tool and change options.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Suppress("ClassName")
@Serializable
sealed interface ChannelState {
  val channel: Channel
  val tool: EphemeralTool
  val changeOptions: ChangeOptions

  @Suppress("PropertyName")
  sealed interface Configuring: ChannelState {
    /**
     * Narrows tool to the InstalledTool subtype, so configuring states refer only to installed
     * tools.
     */
    override val tool: InstalledTool
  }

  @Serializable
  @Suppress("ClassName")
  data class ApplyingConfigurator(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val configurator: ToolConfigurator,
  ) : ChannelState

  @Serializable
  data class ResettingSettings(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
  ) : ChannelState
}
