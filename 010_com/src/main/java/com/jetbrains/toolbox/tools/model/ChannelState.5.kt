/*
 * Models two serializable states for a channel being configured, one after an install and one
 * after an update; both carry the channel, the installed tool and the change options.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {
  /**
   * Both configuring states implement this, so code can handle either one as cancelable and as
   * holding an installed tool.
   */
  sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

  @Serializable
  data class ConfiguringAfterInstall(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
  ) : ChannelState, Configuring {
    companion object
  }

  /**
   * Same fields as the after-install state, plus the tool instance that existed before the update.
   */
  @Serializable
  data class ConfiguringAfterUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val previousToolInstance: ToolInstance,
  ) : ChannelState, Configuring {
    companion object
  }

}
