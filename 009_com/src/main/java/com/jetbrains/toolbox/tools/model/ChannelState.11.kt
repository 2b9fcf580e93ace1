/*
 * Models a tool channel's states as a sealed, serializable hierarchy, with Unpacking tying a
 * target build to a file.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {

  /**
   * Narrowing tool to InstalledTool keeps Unpacking, which holds an EphemeralTool, outside this
   * group.
   */
  sealed interface Configuring : ChannelState {
    override val tool: InstalledTool
  }

  // A state that works towards a specific build.
  interface HasTargetBuild {
    val build: ToolBuild
  }

  @Serializable
  data class Unpacking(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class) val file: Path
  ) : ChannelState, HasTargetBuild
}
