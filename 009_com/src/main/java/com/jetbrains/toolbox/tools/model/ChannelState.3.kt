/*
 * Models a tool channel's states as a serializable sealed hierarchy, with small mix-in interfaces
 * that let states expose a target build or a migration flag.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {

  sealed interface Configuring : ChannelState {
    val tool: InstalledTool
  }

  interface HasTargetBuild {
    val build: ToolBuild
  }

  interface MaybeMigration {
    val isMigration: Boolean
  }

  /**
   * An okio Path has no built-in serializer, so unpackedDirectory goes through OkioPathSerializer.
   */
  @Serializable
  data class Installing(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class) val unpackedDirectory: Path,
    override val isMigration: Boolean,
  ) : ChannelState, HasTargetBuild, MaybeMigration

}
