package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Refresh handler that names IDE app bundles in the applications directory.
 *
 * If the channel has a custom name, the app is renamed to `{CustomName}.app`, or `{CustomName} N.app` if that is taken.
 *
 * Otherwise an app already named `{ToolName}.app` or `{ToolName} {Version}.app` is kept as it is.
 * Any other app is moved to `{ToolName}.app` if that is free, else to `{ToolName} {Version}.app` if that is free,
 * else to `{ToolName} N.app`.
 *
 * An app whose tool cannot be uninstalled right now (e.g. it is running) is not renamed.
 *
 * Not threadsafe.
 */
public class MacOSAppRenamer(
    private val fileSystem: FileSystem,
    private val toolUninstaller: ToolUninstaller,
) : OsIntegration, ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Without a parent directory there is nowhere to put a sibling bundle, so the instance is
        // returned unchanged.
        val parentDir = toolInstance.channel.installationDirectory.parent ?: return toolInstance
        val name = toolInstance.channel.customName?.trim()
        if (name != null) {
            // A custom name is trimmed before comparing, so a bundle already named after it is
            // never moved.
            if (toolInstance.channel.installationDirectory.name.removeSuffix(".app") == name) return toolInstance
            return renameAppToOrNumbered(toolInstance, basename = name)
        }

        val toolAndVersionName = "${toolInstance.tool.toolName} ${toolInstance.tool.versionName}"

        //If the installation directory is already named after the tool and version, keep it
        if (toolInstance.channel.installationDirectory.name.removeSuffix(".app") == toolAndVersionName) return toolInstance
        //Same for a directory named after the tool only
        if (toolInstance.channel.installationDirectory.name.removeSuffix(".app") == toolInstance.tool.toolName) return toolInstance

        val newPathNoVersion = parentDir.resolve("${toolInstance.tool.toolName}.app")
        if (!fileSystem.exists(newPathNoVersion)) return renameAppTo(toolInstance, newPathNoVersion)

        // Reached only when "{ToolName}.app" belongs to another bundle, e.g. "Tool 1.2.app" is
        // tried next.
        val renamedAppWithVersion = parentDir.resolve("${toolAndVersionName}.app")
        if (!fileSystem.exists(renamedAppWithVersion)) return renameAppTo(toolInstance, renamedAppWithVersion)

        return renameAppToOrNumbered(toolInstance, basename = toolInstance.tool.toolName)
    }

    private fun renameAppToOrNumbered(toolInstance: ToolInstance, basename: String): ToolInstance {
        val currentDirectory = toolInstance.channel.installationDirectory
        val parentDir = currentDirectory.parent ?: return toolInstance

        // Numbering skips 1. If "Foo.app" and "Foo 2.app" exist, the bundle goes to "Foo 3.app".
        var nextAvailableNumberedPath = parentDir.resolve("${basename}.app")
        var number = 1
        while (fileSystem.exists(nextAvailableNumberedPath)) {
            //we have ourselves, so we can do nothing here
            if (currentDirectory == nextAvailableNumberedPath) return toolInstance
            //we already have one with that name, so lets try with the next number
            number += 1
            nextAvailableNumberedPath = parentDir.resolve("$basename $number.app")
        }
        return renameAppTo(toolInstance, nextAvailableNumberedPath)
    }

    private fun renameAppTo(toolInstance: ToolInstance, targetPath: Path): ToolInstance {
        // A result other than Success leaves the bundle in place; the warning assumes the tool is
        // running.
        val canUninstall = toolUninstaller.canUninstall(toolInstance)
        val currentDirectory = toolInstance.channel.installationDirectory
        if (canUninstall == UninstallResult.Success) {
            Logger.info("Renaming macOS app from $currentDirectory to $targetPath")
            // If the move throws, the exception propagates and no updated instance is returned.
            fileSystem.atomicMove(currentDirectory, targetPath)
            // Callers must keep this returned copy, because the old installation directory no
            // longer exists.
            return toolInstance.copy(channel = toolInstance.channel.copy(installationDirectory = targetPath))
        }
        Logger.warn("$currentDirectory is running, not renaming")
        return toolInstance
    }
}
