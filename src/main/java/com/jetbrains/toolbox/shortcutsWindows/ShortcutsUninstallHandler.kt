/*
 * Handles tool uninstall by deleting the Windows link recorded in the channel's shortcut
 * extension; the path goes through removeApplicationShortcut, which appends .lnk when it is
 * missing before Win32Shortcuts removes it.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.tinylog.kotlin.Logger

/**
 * Removes the Start Menu shortcut recorded for the channel when its tool is uninstalled.
 */
internal class ShortcutsUninstallHandler(
    private val shortcuts: Win32Shortcuts,
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        // A channel without the extension, or one with no recorded path, yields NotSupported.
        val shortcutPath = toolInstance.channel.windowsShortcutExtension?.lastShortcutPath
            ?: return UninstallResult.NotSupported
        Logger.debug("Removing shortcut '$shortcutPath' of '${toolInstance.channel.installationDirectory}'")
        removeApplicationShortcut(shortcuts, shortcutPath)
        return UninstallResult.Success
    }
}
