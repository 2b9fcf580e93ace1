package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import org.tinylog.kotlin.Logger

/**
 * When a channel taken over from an older installation is installed anew, removes the shortcut the
 * channel came with (it points into the old installation); the refresh then writes the current one.
 */
class MigratedShortcutRemover(
    private val shortcuts: Win32Shortcuts,
) : ToolInstaller {
    override suspend fun install(tool: InstalledTool, state: ChannelState.Installing): InstalledTool {
        if (state.channel.history.source != InstallSource.Migrated) return tool
        val shortcutPath = state.channel.windowsShortcutExtension?.lastShortcutPath ?: return tool
        Logger.debug("Removing migrated shortcut '$shortcutPath'")
        removeApplicationShortcut(shortcuts, shortcutPath)
        return tool
    }
}
