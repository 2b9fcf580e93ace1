/*
 * Defines a serializable sealed hierarchy of channel states; a self-update state records its
 * target build and unpacked directory.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {
  sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

  interface HasTargetBuild {
    val build: ToolBuild
  }

  /**
   * kotlinx.serialization has no built-in serializer for an Okio Path, so unpackedDirectory names
   * OkioPathSerializer explicitly.
   */
  @Serializable
  data class SelfUpdate(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class)
    val unpackedDirectory: Path,
  ) : ChannelState, ChannelState.HasTargetBuild
}
