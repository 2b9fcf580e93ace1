package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State{
  /**
   * Does not extend ChannelState, so types outside this hierarchy can also hold a channel and
   * installed tool.
   */
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  interface Cancelable

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  /**
   * Not a HasTargetBuild state, so it carries no target build.
   */
  @Serializable
  data class ConfigurationPending(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val restartState: SupportRestart.State,
    val terminator: ToolTerminator,
    val configurator: ToolReconfigurator,
  ) : ChannelState, Cancelable, HoldsInstalledTool, SupportRestart

}
