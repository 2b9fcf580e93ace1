package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * State of a tool channel. Holds the Cancelable, Configuring and HasTargetBuild
 * nested types and the Unpacking state, which carries the channel, tool, change
 * options, build and file of an unpacking step.
 */
@Serializable
sealed interface ChannelState {
  /**
   * Marker with no members, so only type checks can use it.
   */
  interface Cancelable
  interface HasTargetBuild {
    val build: ToolBuild
  }
  sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool
  /**
   * Each subtype of the serializable sealed parent needs this annotation; the okio Path file needs
   * OkioPathSerializer, as it has no built-in serializer.
   */
  @Serializable
  data class Unpacking(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class) val file: Path
  ) : ChannelState, Cancelable, HasTargetBuild
}
