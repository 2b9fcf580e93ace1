package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState {

  /**
   * Implemented by states that carry the build being moved to, such as Downloading.
   */
  interface HasTargetBuild {
    val build: ToolBuild
  }

  interface Measurable {
    val progress: ActionProgress
  }

  /**
   * Configuring states hold an InstalledTool; Downloading holds an EphemeralTool and is not
   * Configuring.
   */
  sealed interface Configuring : ChannelState {
    val tool: InstalledTool
  }

  // State while the target build of a tool is being downloaded.
  @Serializable
  data class Downloading(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild
  ) : ChannelState, HasTargetBuild, Measurable {
    // Starts at zero and is rebuilt on deserialization rather than stored.
    @Transient
    override val progress: ActionProgress = ActionProgress(0, trl("Downloading\u2026"))
  }
}
