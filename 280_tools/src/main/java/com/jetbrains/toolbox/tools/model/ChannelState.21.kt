package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {
  /**
   * A state that targets a specific [build].
   */
  sealed interface HasTargetBuild : ChannelState {

    val build: ToolBuild
  }

  /**
   * Holds a channel together with its installed tool.
   */
  interface HoldsInstalledTool {

    /**
     * This interface does not extend ChannelState, so states such as ReplacingStagedUpdate list
     * both to expose tool and channel.
     */
    val tool: InstalledTool

    val channel: Channel
  }

  /**
   * A state that targets a build and also holds the installed tool.
   */
  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  /**
   * Means that the staged update for
   * [channel] is being replaced with the build [replacement].
   */
  @Serializable
  data class ReplacingStagedUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val replacement: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val directory: Path? = null
  ) : ChannelState, HoldsInstalledTool
}
