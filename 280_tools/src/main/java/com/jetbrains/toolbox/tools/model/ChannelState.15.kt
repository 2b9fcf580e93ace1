package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Being sealed lets kotlinx.serialization encode subclasses polymorphically without registering
 * them.
 */
@Serializable
sealed interface ChannelState : State {

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  interface Measurable {
    val progress: ActionProgress
  }

  /**
   * Marker interface with no members.
   */
  interface Cancelable

  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  // Downloading a patch sequence for an installed tool; progress is not serialized.
  @Serializable
  data class PatchDownloading(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: PatchSequence,
  ) : ChannelState, Cancelable, HoldsInstalledTool, HasTargetBuild, Measurable {

    @Transient
    override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
  }

}
