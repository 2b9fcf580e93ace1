package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization can handle its serializable subtypes polymorphically.
 */
@Serializable
sealed interface ChannelState: State {
  val channel: Channel

  /**
   * All the change options available for the tool in this state.
   */
  val changeOptions: ChangeOptions

  /**
   * Represents a state that has a known target build
   */
  sealed interface HasTargetBuild: ChannelState {
    val build: ToolBuild
  }

  /**
   * Base state of the tool: it has a channel and a tool, and offers no changes.
   */
  @Serializable
  data class Initial(override val channel: Channel, override val tool: EphemeralTool): ChannelState {
    override val changeOptions: ChangeOptions
      get() = ChangeOptions.noChanges
  }

  /**
   * Implementers must supply both a target build and the installed tool.
   */
  interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

  companion object
}
