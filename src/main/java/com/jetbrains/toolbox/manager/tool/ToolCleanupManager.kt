package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Removes installations that a newer one made redundant: after a tool is installed, the other
 * installations it replaces are marked, and an idle channel that is marked gets uninstalled.
 */
interface ToolCleanupManager {
  /** Whether the tool of this idle channel is marked for removal. */
  fun toBeDeleted(state: ChannelState.Idle): Boolean

  /** Called once a tool is installed and configured: marks the installations it replaces. */
  suspend fun postInstallHook(toolInstance: ToolInstance)
}
