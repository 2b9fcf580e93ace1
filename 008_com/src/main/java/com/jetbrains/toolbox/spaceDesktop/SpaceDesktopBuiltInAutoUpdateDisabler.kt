/*
 * Handles tool refreshes by switching off Space Desktop's own updater. For a Space Desktop tool it
 * logs the name and version, then calls the injected writer with true for the configured path and
 * file system. Other tools pass through untouched.
 */
package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Disables Space Desktop built-in auto update.
 */
class SpaceDesktopBuiltInAutoUpdateDisabler(
    private val applyAutoUpdateDisabledValue: (fs: FileSystem, spaceDesktopConfigPath: Path, autoUpdateDisabledValue: Boolean) -> Unit,
    private val spaceDesktopConfigPath: Path,
    private val fs: FileSystem,
) : ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.tool.isSpaceDesktopTool()) {
            Logger.info("Disabling built-in auto updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            applyAutoUpdateDisabledValue(fs, spaceDesktopConfigPath, true)
        }

        // The instance comes back unmodified either way; only the config file on disk is affected.
        return toolInstance
    }
}
