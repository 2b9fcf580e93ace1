/*
 * Models a channel's serializable states as a sealed hierarchy, with marker interfaces tagging
 * states that can be canceled or that carry an installed tool together with its channel.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {

  /**
   * Marks a state that can be canceled.
   */
  interface Cancelable

  sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

  interface HoldsInstalledTool {
    val tool: InstalledTool
    val channel: Channel
  }

  @Serializable
  data class ApplyingConfigurator(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val configurator: ToolReconfigurator
  ) : ChannelState, Cancelable, HoldsInstalledTool

  /**
   * Unlike ApplyingConfigurator, this state is not marked Cancelable.
   */
  @Serializable
  data class ResettingSettings(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions
  ) : ChannelState, HoldsInstalledTool

}
