package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * Not a ChannelState, so callers can read channel and tool from any holding state without
   * matching each subtype.
   */
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  /**
   * State in which a reconfigurator is applied to an installed tool.
   *
   * @property [channel] installed channel
   * @property [tool] installed tool
   * @property [changeOptions] options of the requested change
   * @property [configurator] subcomponent that re-configures the tool
   */
  @Serializable
  data class ApplyingConfigurator(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val configurator: ToolReconfigurator
  ) : ChannelState, HoldsInstalledTool
}
