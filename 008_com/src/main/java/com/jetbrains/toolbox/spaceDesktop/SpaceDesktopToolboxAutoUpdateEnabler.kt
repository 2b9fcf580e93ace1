/*
 * During install configuration, returns a copy of a Space Desktop instance whose channel has
 * autoUpdatesEnabled set to true, so Toolbox handles its updates. Any other tool's instance comes
 * back as given.
 */
package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Enables Toolbox auto update for Space Desktop tool.
 */
class SpaceDesktopToolboxAutoUpdateEnabler : ToolInstallConfigurator {
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        return if (toolInstance.tool.isSpaceDesktopTool()) {
            toolInstance.copy(channel = toolInstance.channel.copy(autoUpdatesEnabled = true))
        } else {
            toolInstance
        }
    }
}
