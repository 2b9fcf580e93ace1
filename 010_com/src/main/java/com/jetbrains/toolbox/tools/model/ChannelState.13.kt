package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Being sealed lets kotlinx.serialization know every subtype for polymorphic encoding; okio Path
 * fields need OkioPathSerializer.
 */
@Serializable
sealed interface ChannelState {
  interface HoldsInstalledTool { val channel: Channel; val tool: InstalledTool }
  interface HasTargetBuild { val build: ToolBuild }
  /**
   * Marker with no members; only its implementers count as cancelable.
   */
  interface Cancelable

  /**
   * Every Configuring state carries the channel and installed tool and is marked Cancelable.
   */
  sealed interface Configuring : ChannelState, HoldsInstalledTool, Cancelable

  // Patching state: the installed tool, its channel, the change options, the target build
  // and the patches to apply, each paired with the path of its downloaded file.
  @Serializable
  data class Patching(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>
  ) : ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool
}
