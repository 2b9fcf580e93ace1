/*
 * Keeps a directory of shell launcher files in step with the installed tools. Construction starts
 * two coroutines: one follows the launchers directory and moves every launcher when it changes,
 * and the other follows tool manager transitions and creates, removes or replaces single
 * launchers. Both hold directoryLock while touching files, so a directory move and a per-tool
 * update never interleave. Hidden tools get no launcher, and file errors are logged rather than
 * thrown.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class ShellLaunchersManagerImpl(
    private val directoryManager: ShellLaunchersDirectoryManager,
    private val toolManager: ToolManager,
    private val shellLauncherCreator: ShellLauncherCreator,
    private val shellLauncherNameResolver: ShellLauncherNameResolver,
    private val toolProvider: InstalledToolProvider,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope
) {
    /**
     * Serializes every launcher write and delete between the directory-move coroutine and the
     * transition handlers.
     */
    private val directoryLock: Mutex = Mutex()

    init {
        // Move all launchers whenever the launchers directory changes
        coroutineScope.launch {
            // Directory seen on the previous emission; it is null at first, so the first emission
            // removes nothing.
            var oldPath: Path? = null
            // collectLatest cancels the block still running for an earlier directory when a newer
            // one arrives.
            directoryManager.launchersDirectory.collectLatest { directory ->
                directoryLock.withLock {
                    // Lazy, so installed tools are read only when there is an old or new directory
                    // to act on, and at most once per emission.
                    val tools by lazy { toolProvider.installedTools }
                    oldPath?.let { path -> removeOldLaunchers(path, tools) }
                    directory?.let { path ->
                        val (hiddenTools, visibleTools) = tools.partition { it.hidden }
                        if (hiddenTools.isNotEmpty()) {
                            removeOldLaunchers(path, hiddenTools)
                        }
                        createLaunchers(path, visibleTools)
                    }
                    // Recorded only after both steps, so the next change removes launchers from
                    // this directory.
                    oldPath = directory
                }
            }
        }
        coroutineScope.launch {
            toolManager.transitions.collect { transition ->
                val (oldState, newState, event) = transition
                // Changed and Refreshed compare the old and new states; Uninstalled takes the
                // launcher from the old state; all other events are ignored.
                when (event) {
                    is ChannelEvent.ToolInstanceChanged,
                    is ChannelEvent.Refreshed -> handleToolChanged(oldState.toToolInstanceOrNull(), newState.toToolInstanceOrNull())
                    is ChannelEvent.Installed -> handleToolInstalled(event.toolInstance)
                    is ChannelEvent.Uninstalled -> oldState.toToolInstanceOrNull()?.let { toolInstance -> handleToolUninstalled(toolInstance) }
                    else -> {}
                }
            }
        }
    }

    private suspend fun handleToolChanged(oldTool: ToolInstance?, newTool: ToolInstance?) {
        val oldToolName: String? = oldTool?.let { tool -> shellLauncherNameResolver.resolveName(tool) }
        val newToolName: String? = newTool?.let { tool -> shellLauncherNameResolver.resolveName(tool) }
        val oldToolInstallationDirectory: Path? = oldTool?.channel?.installationDirectory
        val newToolInstallationDirectory: Path? = newTool?.channel?.installationDirectory
        // Nothing happens when the name and install directory both match, including when neither
        // state is a tool instance.
        if (oldToolName == newToolName && oldToolInstallationDirectory == newToolInstallationDirectory) return
        directoryLock.withLock {
            // With no launchers directory set, the change is dropped.
            val directory = directoryManager.launchersDirectory.value ?: return@withLock
            // The old launcher is removed before the new one is created, so if only the install
            // directory changed, the same file is deleted and then rewritten for the new location.
            if (oldToolName != null) {
                oldTool.toToolInfo(oldToolName)?.let { info ->
                    removeLauncher(directory, info)
                }
            }
            if (newToolName != null) {
                newTool.toToolInfo(newToolName)?.let { info ->
                    createLauncher(directory, info)
                }
            }
        }
    }

    private suspend fun handleToolInstalled(state: ToolInstance) {
        // A tool whose launcher name resolves to null gets no launcher.
        val toolInfo = state.toToolInfo() ?: return
        directoryLock.withLock {
            val directory = directoryManager.launchersDirectory.value ?: return@withLock
            createLauncher(directory, toolInfo)
        }
    }

    private suspend fun handleToolUninstalled(state: ToolInstance) {
        val toolInfo = state.toToolInfo() ?: return
        directoryLock.withLock {
            val directory = directoryManager.launchersDirectory.value ?: return@withLock
            removeLauncher(directory, toolInfo)
        }
    }

    private fun createLaunchers(launchersDirectory: Path, tools: Iterable<ToolInfo>) {
        Logger.info("Updating shell launchers in $launchersDirectory")
        tools.forEach { tool ->
            createLauncher(launchersDirectory, tool)
        }
    }

    private fun removeOldLaunchers(launchersDirectory: Path, tools: Iterable<ToolInfo>) {
        Logger.info("Removing shell launchers from $launchersDirectory")
        tools.forEach { tool -> removeLauncher(launchersDirectory, tool) }
    }

    private fun createLauncher(launchersDirectory: Path, tool: ToolInfo) {
        // Checked here too because the transition handlers call this directly, without the
        // partition done on directory moves.
        if (tool.hidden) {
            return
        }
        try {
            shellLauncherCreator.createLauncher(tool, launchersDirectory.resolve(tool.launcherName))
        } catch (e: Exception) {
            Logger.error(e, "Unable to create shell launcher '${tool.launcherName}' for ${tool.fullPath}")
        }
    }

    private fun removeLauncher(launchersDirectory: Path, tool: ToolInfo) {
        try {
            fileSystem.delete(launchersDirectory.resolve(tool.launcherName))
            Logger.debug("Removed shell launcher '${tool.launcherName}' for ${tool.fullPath}")
        } catch (e: Exception) {
            Logger.error(e, "Unable to remove shell launcher '${tool.launcherName}' linked to ${tool.fullPath}")
        }
    }

    /**
     * For example, installDir /opt/tool with command bin/run gives /opt/tool/bin/run; a null
     * command gives installDir itself.
     */
    private val ToolInfo.fullPath: Path
        get() = if (command == null) installDir else installDir.resolve(command)

    /**
     * The default argument resolves the name from the receiver; handleToolChanged passes its
     * already resolved name. A null receiver or name yields null.
     */
    private fun ToolInstance?.toToolInfo(
        launcherName: String? = this?.let { shellLauncherNameResolver.resolveName(this) }
    ): ToolInfo? = launcherName?.let { ToolInfo.of(this ?: return null, it) }
}
