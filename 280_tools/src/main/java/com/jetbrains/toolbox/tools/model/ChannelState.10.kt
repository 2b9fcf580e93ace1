package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

  /**
   * A state that targets a specific tool build.
   */
  sealed interface HasTargetBuild : ChannelState {

    /**
     * A tool build of the [channel]
     */
    val build: ToolBuild
  }


  /**
   * The channel has a pending update that is being refreshed.
   */
  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  /**
   * A pending update of the Toolbox app itself, unpacked into [unpackedDirectory].
   */
  @Serializable
  data class SelfUpdatePending(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(OkioPathSerializer::class)
    val unpackedDirectory: Path,
    val proceedOnceInBackground: Boolean,
  ) : ChannelState, HasTargetBuild
}
