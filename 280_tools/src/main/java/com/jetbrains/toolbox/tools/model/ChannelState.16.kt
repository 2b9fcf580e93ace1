package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Sealed and serializable, so kotlinx.serialization can encode any state polymorphically; each
 * concrete state must itself be marked serializable, as Verifying is.
 */
@Serializable
sealed interface ChannelState : State {
  /**
   * Sealed, so its direct subtypes must be declared in this module and package.
   */
  sealed interface HasTargetBuild : ChannelState {
    /**
     * The target [build] this channel state is about.
     */
    val build: ToolBuild
  }

  /** Marker for states whose work can be canceled. */
  interface Cancelable

  /* === Update === */

  /**
   * Verifying the [file] obtained for the target [build]; [staged] tells whether it belongs to a staged update.
   */
  @Serializable
  data class Verifying(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(OkioPathSerializer::class) val file: Path,
    val staged: Boolean = false,
  ) : ChannelState, Cancelable, HasTargetBuild

  /**
   * Intermediate states that have information regarding a tool that is already installed
   * and an imminent update for that tool.
   */
  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool
}
