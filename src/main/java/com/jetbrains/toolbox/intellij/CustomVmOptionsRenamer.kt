/*
 * Moves a custom .vmoptions file when a refresh changes a tool's installation directory. The move
 * happens only when the channel's IntelliJ extension marks the vmoptions location as non-default.
 * The handler declares VmOptionsFileLocationSideEffect and runs after
 * ApplicationDirectorySideEffect. Only the two-argument onRefresh is meant to be used, because it
 * compares the refreshed instance with the initial one.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ApplicationDirectorySideEffect
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import org.tinylog.kotlin.Logger

class CustomVmOptionsRenamer(
    private val fileSystem: FileSystem
) : ToolRefreshHandler {
    override val sideEffects: List<SideEffect> get() = listOf(VmOptionsFileLocationSideEffect)
    override val runAfter: List<SideEffect> get() = listOf(ApplicationDirectorySideEffect)

    override suspend fun onRefresh(toolInstance: ToolInstance, initial: ToolInstance): ToolInstance {
        if (initial.channel.installationDirectory != toolInstance.channel.installationDirectory) {
            val currentIntelliJExtension = toolInstance.channel.intellij
            // Comparing with false skips the move both when the extension is missing and when the
            // default location is used.
            if (currentIntelliJExtension?.defaultVmOptionsLocation == false) {
                moveVmOptionsToNewDirectory(toolInstance, initial)
            }
        }

        return toolInstance
    }

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Throws IllegalStateException, since a move needs the previous instance to locate the old
        // file.
        error("Should not be called")
    }

    private fun moveVmOptionsToNewDirectory(next: ToolInstance, previous: ToolInstance) {
        // The move is skipped silently if either path cannot be resolved or the old file does not
        // exist.
        val currentVmOptionsPath = previous.vmoptionsPath ?: return
        if (fileSystem.exists(currentVmOptionsPath)) {
            val newVmOptionsPath = next.vmoptionsPath ?: return
            Logger.info("Moving custom .vmoptions from $currentVmOptionsPath to $newVmOptionsPath")
            // The file is moved to the new path rather than copied, so it no longer exists at the
            // old location.
            fileSystem.atomicMove(currentVmOptionsPath, newVmOptionsPath)
        }
    }
}
