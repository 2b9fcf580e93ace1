package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

  /**
   * Marker with no members; implementing it, as StagedUpdate does, is the only thing that marks a
   * state as cancelable.
   */
  interface Cancelable

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * Does not extend ChannelState, so only implementers that also declare ChannelState count as
   * channel states.
   */
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  /**
   * A new [build] has been staged in [directory] and is ready to be applied.
   */
  @Serializable
  data class StagedUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val directory: Path
  ) : ChannelState,
    Cancelable,
    HasTargetBuild,
    HoldsInstalledTool
}
