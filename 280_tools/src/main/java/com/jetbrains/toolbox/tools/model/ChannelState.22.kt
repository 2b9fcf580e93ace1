package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {
  val channel: Channel
  val changeOptions: ChangeOptions

  /** A channel state that targets a specific build */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /** A tool state that holds an installed tool reference */
  interface HoldsInstalledTool {
    /**
     * Same name and type as ChannelState.channel, so a class implementing both satisfies them with
     * one property.
     */
    val channel: Channel
    val tool: InstalledTool
  }

  /**
   * Implementers provide one channel for both parents, plus the target build and the installed
   * tool.
   */
  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  /** Discarding a staged update of an installed tool, optionally in the given directory */
  @Serializable
  data class DiscardingStagedUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    @Serializable(with = OkioPathSerializer::class) val directory: Path? = null,
  ) : ChannelState, HoldsInstalledTool
}
