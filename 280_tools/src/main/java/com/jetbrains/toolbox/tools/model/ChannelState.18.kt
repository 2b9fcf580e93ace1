package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Sealed and serializable, so every state serializes polymorphically; implementations must live in
 * this package and module.
 */
@Serializable
sealed interface ChannelState : State {
  /**
   * A marker interface implemented by states that can be canceled.
   */
  interface Cancelable

  /**
   * A marker interface implemented by states that have a target build.
   */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /**
   * A marker interface that identifies a transient state where a pending update is being refreshed.
   */
  interface RefreshingPendingUpdate : HasTargetBuild, HoldsInstalledTool

  /**
   * backupDirectory needs OkioPathSerializer because kotlinx.serialization has no built-in
   * serializer for okio Path.
   */
  @Serializable
  data class BackupVerifying(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(OkioPathSerializer::class) val backupDirectory: Path,
  ) : ChannelState,
    HasTargetBuild,
    Cancelable
}
