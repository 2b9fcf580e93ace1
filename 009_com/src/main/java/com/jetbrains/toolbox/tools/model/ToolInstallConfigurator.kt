/*
 * Declares a suspending configure step that takes a ToolInstance and may return null instead.
 */
package com.jetbrains.toolbox.tools.model

interface ToolInstallConfigurator : ToolConfigurator {
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance?
}
