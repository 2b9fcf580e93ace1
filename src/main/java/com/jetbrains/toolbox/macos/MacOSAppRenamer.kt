package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ApplicationDirectorySideEffect
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Renames the .app bundle to the tool name, its version or a user-selected custom name
 */
class MacOSAppRenamer(
    private val fileSystem: FileSystem,
    private val toolUninstaller: ToolUninstaller
) : OsIntegration, ToolRefreshHandler {

    override val sideEffects: List<SideEffect>
        get() = listOf(ApplicationDirectorySideEffect)

    /**
     * Preference order: custom name, then keep an existing "Tool <version>" or "Tool" name, then
     * the first free of "Tool", "Tool <version>", "Tool 2", "Tool 3" and so on.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val currentName = toolInstance.channel.installationDirectory.name.removeSuffix(".app")

        // Without a parent there is no folder to rename within, so the instance is returned
        // unchanged.
        val parentDir = toolInstance.channel.installationDirectory.parent ?: return toolInstance

        // If user has selected custom name, use that
        val customName = toolInstance.channel.customName?.trim()
        if (customName != null) {
            return if (currentName == customName) {
                toolInstance
            } else {
                // Enforce the name by moving it, counting up if needed
                renameAppToOrNumbered(toolInstance, customName)
            }
        }

        // Tool and it's version
        val optimal = "${toolInstance.tool.toolName} ${toolInstance.tool.versionName}"

        // Already optimal
        if (currentName == optimal) {
            return toolInstance
        }

        // Already just "Tool"
        if (currentName == toolInstance.tool.toolName) {
            return toolInstance
        }

        // Try just "Tool"
        val onlyTool = parentDir.resolve("${toolInstance.tool.toolName}.app")
        if (!fileSystem.exists(onlyTool)) {
            return renameAppTo(toolInstance, onlyTool)
        }

        // Try "Tool <version>"
        val toolAndVersion = parentDir.resolve("$optimal.app")
        if (!fileSystem.exists(toolAndVersion)) {
            return renameAppTo(toolInstance, toolAndVersion)
        }

        // No luck
        return renameAppToOrNumbered(toolInstance, toolInstance.tool.toolName)
    }

    private suspend fun renameAppToOrNumbered(toolInstance: ToolInstance, basename: String): ToolInstance {
        // Check if actually needs rename
        val currentDirectory = toolInstance.channel.installationDirectory
        val parent = currentDirectory.parent ?: return toolInstance

        // The plain name is tried first and numbering starts at 2, giving "Tool.app", "Tool
        // 2.app", "Tool 3.app".
        var shot = 1
        var target = parent.resolve("$basename.app")
        while (fileSystem.exists(target)) {
            // Exists, but is the same file?
            if (currentDirectory == target) {
                // Same name -> it's fine
                // Otherwise we would be moving onto itself which would fail
                return toolInstance
            }

            // Try with number
            target = parent.resolve("$basename ${++shot}.app")
        }

        return renameAppTo(toolInstance, target)
    }

    private suspend fun renameAppTo(toolInstance: ToolInstance, newDirectory: Path): ToolInstance {
        // Any result other than Success leaves the bundle in place and returns the same instance.
        if (toolUninstaller.canUninstall(toolInstance) != UninstallResult.Success) {
            val currentDirectory = toolInstance.channel.installationDirectory
            Logger.warn("$currentDirectory is running, not renaming")
            return toolInstance
        }

        val currentDirectory = toolInstance.channel.installationDirectory

        Logger.info("Renaming macOS app from $currentDirectory to $newDirectory")

        // The returned copy holds the new path, so callers must use it in place of the instance
        // they passed in.
        fileSystem.atomicMove(currentDirectory, newDirectory)
        return toolInstance.copy(channel = toolInstance.channel.copy(installationDirectory = newDirectory))
    }
}
