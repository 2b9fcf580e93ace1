package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState: State {
  val channel: Channel
  
  sealed interface HasTargetBuild: ChannelState {
    val build: ToolBuild
  }

  interface RefreshingPendingUpdate: ChannelState, HoldsInstalledTool, HasTargetBuild

  /**
   * Each patch is paired with an okio Path, which needs OkioPathSerializer to be serialized.
   */
  @Serializable
  data class PatchVerifying(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: List<Pair<ToolPatch, @Serializable(OkioPathSerializer::class) Path>>,
  ): ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool

  interface HoldsInstalledTool {
    /**
     * Same signature as ChannelState.channel, so one override satisfies both interfaces.
     */
    val channel: Channel
    val tool: InstalledTool
  }

  interface Cancelable
  
}
