package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
internal sealed interface ChannelState {

  /** States in which an installed tool is being configured. */
  sealed interface Configuring : ChannelState {
    override val tool: InstalledTool
  }
   /**
    * Marks states that carry a target build; it does not extend ChannelState itself.
    */
   interface HasTargetBuild {
    val build: ToolBuild
  }

    /** State in which the backup in [backupDirectory] is verified for the target [build]. */
    @Serializable
    data class BackupVerifying(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions : ChangeOptions,
      override val build: ToolBuild,
      @Serializable(OkioPathSerializer::class) val backupDirectory: Path,
    ) : ChannelState, ChannelState.HasTargetBuild
  }
