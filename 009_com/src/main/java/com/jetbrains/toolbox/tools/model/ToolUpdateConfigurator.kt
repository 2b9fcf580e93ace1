/*
 * Restates ToolConfigurator's suspending configure for an installed tool, which may return null
 * instead of an instance.
 */
package com.jetbrains.toolbox.tools.model

interface ToolUpdateConfigurator : ToolConfigurator {
    override suspend fun configure(installedTool: ToolInstance): ToolInstance?
}
