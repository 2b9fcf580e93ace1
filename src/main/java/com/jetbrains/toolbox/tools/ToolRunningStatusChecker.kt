package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Tells whether a process of the tool is running on this machine.
 */
interface ToolRunningStatusChecker {
  fun isRunning(toolInstance: ToolInstance): Boolean
}
