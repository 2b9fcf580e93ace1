/*
 * Provides a ToolCounterpartManager base whose channel-state model comes from the injected
 * ToolManager. Its install, update, skipped-update and downgrade hooks each resolve the build's
 * compatible counterpart and pass it to install.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.StateFlow

abstract class AbstractToolCounterpartManager(private val toolManager: ToolManager) : ToolCounterpartManager {
  /**
   * The lazy delegate reads toolManager.model on first access and then keeps that same StateFlow
   * reference. The initializer runs once, synchronized by default.
   */
  override val model: StateFlow<Map<ChannelId, ChannelState>> by lazy { toolManager.model }

  // Every lifecycle event installs the compatible counterpart; the resulting channel id is not used.
  override suspend fun onInstall(tool: ToolCounterpart.Build) {
    install(ToolCounterpart.compatibleToolCounterpart(tool))
  }

  override suspend fun onUpdate(tool: ToolCounterpart.Build) {
    install(ToolCounterpart.compatibleToolCounterpart(tool))
  }

  override suspend fun onUpdateToSkipped(tool: ToolCounterpart.Build) {
    install(ToolCounterpart.compatibleToolCounterpart(tool))
  }

  override suspend fun onDowngrade(tool: ToolCounterpart.Build) {
    install(ToolCounterpart.compatibleToolCounterpart(tool))
  }

}
