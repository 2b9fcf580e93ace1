package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Suppress("PropertyName")
@Serializable
sealed interface ChannelState : State {
  /**Denotes a task that can be canceled.*/
  interface Cancelable

  /**
   * States that have a [build] as part of them.
   * This interface allows generic access to the [build] being unpacked/downloaded for any tool state that has a build as part of the state.
   * */
  sealed interface HasTargetBuild : ChannelState {
    /**
     * The build being downloaded or unpacked, readable through this interface without knowing the
     * concrete state.
     */
    val build: ToolBuild
  }

  /**
   * A state refreshing a pending update exposes both the target build and the installed tool it
   * would replace.
   */
  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  /**
   * The package of the tool is unpacking.
   * @param[file] Path to the file being unpacked.
   * @param[staged] Whether the unpacking is staged; `false` unless set.
   */
  @Serializable
  data class Unpacking(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val file: Path,
    val staged: Boolean = false,
  ) : ChannelState, Cancelable, HasTargetBuild
}
