package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {
  /**
   * States that configure an installed tool after it has been installed or updated.
   */
  sealed interface Configuring : ChannelState {
    override val tool: InstalledTool
  }

  /**
   * States that have a specific target [ToolBuild].
   */
  interface HasTargetBuild {
    val build: ToolBuild
  }

  /**
   * Each patch travels with its okio Path, which needs OkioPathSerializer to be serialized.
   */
  @Serializable
  data class Patching(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: List<Pair<ToolPatch, @Serializable(OkioPathSerializer::class) Path>>,
  ) : ChannelState, HasTargetBuild

}
