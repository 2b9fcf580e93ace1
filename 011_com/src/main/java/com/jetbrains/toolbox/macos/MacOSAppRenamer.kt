/*
 * Keeps an installed macOS app bundle's directory name in line with its channel and tool on each
 * refresh. onRefresh chooses a target name and passes it to renameAppToOrNumbered or renameAppTo.
 * renameAppTo does the move, but only when the uninstaller check succeeds. Every path returns an
 * instance: the same one when nothing is renamed, or a copy pointing at the new directory.
 */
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
 * Renames installed macOS app bundles to the channel's custom name, or else to the plain tool name,
 * falling back to the name with version and then to a numbered name.
 */
internal class MacOSAppRenamer(private val fileSystem: FileSystem, private val toolUninstaller: ToolUninstaller) :
    OsIntegration, ToolRefreshHandler {
    override val sideEffects: List<SideEffect> = listOf(ApplicationDirectorySideEffect)
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance? {
        // removeSuffix strips ".app" only when present, so "Foo.app" compares as "Foo".
        val directoryName = toolInstance.channel.installationDirectory.name.removeSuffix(".app")
        // A directory with no parent has no sibling to be renamed to, so it is left as is.
        val directoryParent = toolInstance.channel.installationDirectory.parent ?: return toolInstance

        // A set custom name overrides every tool-name rule below; trimming means surrounding
        // spaces never force a rename.
        val customName = toolInstance.channel.customName?.trim()
        if (customName != null) {
            return if (directoryName == customName) {
                toolInstance
            } else {
                renameAppToOrNumbered(toolInstance = toolInstance, basename = customName)
            }
        }

        // For example, tool "Foo" with version "2.1" gives "Foo 2.1".
        val directoryNameWithVersion = "${toolInstance.tool.toolName} ${toolInstance.tool.versionName}"
        // Both the versioned and the plain name are accepted, so a bundle on the versioned
        // fallback stays there even once the plain name is free.
        if (directoryName == directoryNameWithVersion) {
            return toolInstance
        }

        if (directoryName == toolInstance.tool.toolName) {
            return toolInstance
        }

        // No custom name set, use the plain tool name if that directory doesn't exist yet
        val directory = directoryParent.resolve("${toolInstance.tool.toolName}.app")
        if (!fileSystem.exists(directory)) {
            return renameAppTo(toolInstance, directory)
        }

        val directory2 = directoryParent.resolve("$directoryNameWithVersion.app")
        if (!fileSystem.exists(directory2)) {
            return renameAppTo(toolInstance, directory2)
        }

        // try with number
        return renameAppToOrNumbered(toolInstance, toolInstance.tool.toolName)
    }

    /**
     * Tries "basename.app", then "basename 2.app", "basename 3.app" and so on; index is raised
     * before use, so the first numbered name is 2.
     */
    private suspend fun renameAppToOrNumbered(
        toolInstance: ToolInstance,
        basename: String
    ): ToolInstance {
        val currentDirectory = toolInstance.channel.installationDirectory
        val directoryParent = currentDirectory.parent ?: return toolInstance
        var newDirectory = directoryParent.resolve("$basename.app")
        var index = 1
        while (fileSystem.exists(newDirectory)) {
            // Reaching the bundle's own path means it already holds the best name, so no move is
            // needed.
            if (currentDirectory == newDirectory) {
                return toolInstance
            }

            index++
            newDirectory = directoryParent.resolve("$basename $index.app")
        }
        return renameAppTo(toolInstance, newDirectory)
    }

    private suspend fun renameAppTo(
        toolInstance: ToolInstance,
        directory: Path
    ): ToolInstance {
        // Any result other than Success is treated as the app being in use, and the rename is
        // skipped.
        val result = toolUninstaller.canUninstall(toolInstance)
        val currentDirectory = toolInstance.channel.installationDirectory
        if (result != UninstallResult.Success) {
            Logger.warn("$currentDirectory is running, not renaming")
            return toolInstance
        }

        Logger.info("Renaming macOS app from $currentDirectory to $directory")
        // Any exception from the move reaches the caller, and no updated instance is returned.
        fileSystem.atomicMove(currentDirectory, directory)

        return toolInstance.copy(
            channel = toolInstance.channel.copy(installationDirectory = directory)
        )
    }
}
