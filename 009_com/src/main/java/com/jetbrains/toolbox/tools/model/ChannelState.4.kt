/*
 * Models channel states as a sealed, serializable hierarchy: two data classes describe configuring
 * an installed tool after an install or after an update, and only the post-install state carries a
 * migration flag.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {
  /**
   * States in which an installed tool is being configured.
   */
  sealed interface Configuring : ChannelState {
    /**
     * Requires every Configuring state to expose its tool as an InstalledTool.
     */
    override val tool: InstalledTool
  }
  
  /**
   * Mixed into states that may represent a migration.
   */
  interface MaybeMigration {
    val isMigration: Boolean
  }
  
  @Serializable
  data class ConfiguringAfterInstall(override val channel: Channel, override val tool: InstalledTool, override val changeOptions: ChangeOptions, override val isMigration: Boolean) : ChannelState, Configuring, MaybeMigration
  
  @Serializable
  data class ConfiguringAfterUpdate(override val channel: Channel, override val tool: InstalledTool, override val changeOptions: ChangeOptions) : ChannelState, Configuring
  
}
