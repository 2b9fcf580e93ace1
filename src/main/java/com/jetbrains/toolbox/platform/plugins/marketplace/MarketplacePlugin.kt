/*
 * Represents a marketplace listing as a ToolboxPlugin, while the marketplace id and last update
 * date stay private, outside that interface.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin

data class MarketplacePlugin(
  private val id: String,
  override val xmlId: PluginId,
  override val name: String,
  override val description: PluginDescription,
  private val lastUpdateDate: Long,
  override val icon: Image,
) : ToolboxPlugin {
  /**
   * Fixed to false for every instance, and no constructor argument can change it.
   */
  override val builtIn: Boolean = false
}
