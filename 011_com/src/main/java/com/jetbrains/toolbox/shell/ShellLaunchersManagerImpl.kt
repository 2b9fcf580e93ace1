/*
 * Keeps a directory of shell launchers in step with the installed tools. A coroutine started in
 * init follows the launchers directory. On each change it removes every installed tool's launcher
 * from the previous directory, removes hidden tools' launchers from the new one and creates
 * launchers for the visible ones. A second coroutine turns tool manager transitions into create or
 * remove calls for a single tool. Both paths hold directoryLock, so a directory switch and a
 * per-tool update never interleave.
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
    private val listeners: Iterable<ShellLaunchersStateListener>,
    coroutineScope: CoroutineScope
) {

    private val directoryLock = Mutex()

    init {
        coroutineScope.launch {
            var oldPath: Path? = null
            // collectLatest cancels a still-running block when a newer directory arrives. oldPath
            // is assigned only at the end of the block, so a cancelled switch leaves the earlier
            // path in place for the next switch to clean up.
            directoryManager.launchersDirectory.collectLatest {
                directoryLock.withLock {
                    // Lazy, so the installed tool list is read only when there is an old or a new
                    // directory to work on; when both are null it is never fetched.
                    val tools by lazy { toolProvider.installedTools }
                    oldPath?.let { oldPath -> removeOldLaunchers(oldPath, tools) }
                    it?.let { newPath ->
                        val (hiddenTools, visibleTools) = tools.partition { it.hidden }
                        // createLauncher skips hidden tools and would leave any file already named
                        // for them in place, so such files are deleted here instead.
                        hiddenTools.takeIf { it.isNotEmpty() }?.let { removeOldLaunchers(newPath, it) }
                        createLaunchers(newPath, visibleTools)
                    }
                    oldPath = it
                }
            }
        }
        coroutineScope.launch {
            toolManager.transitions.collect {
                val (old, new, event) = it
                // Changed and refreshed events compare the old and new states, while install and
                // uninstall events act on one instance.
                when (event) {
                    is ChannelEvent.ToolInstanceChanged,
                    is ChannelEvent.Refreshed -> {
                        handleToolChanged(old.toToolInstanceOrNull(), new.toToolInstanceOrNull())
                    }
                    is ChannelEvent.Installed -> {
                        handleToolInstalled(event.toolInstance)
                    }
                    is ChannelEvent.Uninstalled -> {
                        old.toToolInstanceOrNull()?.let { handleToolUninstalled(it) }
                    }
                }
            }
        }
    }

    internal suspend fun handleToolChanged(oldTool: ToolInstance?, newTool: ToolInstance?) {
        val oldName = oldTool?.let { shellLauncherNameResolver.resolveName(it) }
        val newName = newTool?.let { shellLauncherNameResolver.resolveName(it) }
        val oldToolDirectory = oldTool?.channel?.installationDirectory
        val newToolDirectory = newTool?.channel?.installationDirectory

        // Nothing changes when both the launcher name and the installation directory stay the
        // same. If only the name goes from a to b, launcher a is still removed and launcher b
        // created.
        if (oldName == newName && oldToolDirectory == newToolDirectory) return

        directoryLock.withLock {
            // The directory is read inside the lock, so the file goes to the directory the switch
            // coroutine last settled on. A null directory means no launchers are kept, and the
            // call returns.
            val directory = directoryManager.launchersDirectory.value ?: return
            // The names resolved above are passed in, so the resolver runs once per tool. A null
            // name on either side skips that side.
            oldName?.let { oldTool?.toToolInfo(it) }?.let { removeLauncher(directory, it) }
            newName?.let { newTool?.toToolInfo(it) }?.let { createLauncher(directory, it) }
        }
    }

    internal suspend fun handleToolInstalled(state: ToolInstance) {
        val toolInfo = state.toToolInfo() ?: return
        directoryLock.withLock {
            val directory = directoryManager.launchersDirectory.value ?: return
            createLauncher(directory, toolInfo)
        }
    }

    internal suspend fun handleToolUninstalled(state: ToolInstance) {
        val toolInfo = state.toToolInfo() ?: return
        directoryLock.withLock {
            val directory = directoryManager.launchersDirectory.value ?: return
            removeLauncher(directory, toolInfo)
        }
    }


    internal fun createLaunchers(launchersDirectory: Path, tools: Iterable<ToolInfo>) {
        Logger.info("Updating shell launchers in $launchersDirectory")
        for (tool in tools) {
            createLauncher(launchersDirectory, tool)
        }
    }

    internal fun removeOldLaunchers(launchersDirectory: Path, tools: Iterable<ToolInfo>) {
        Logger.info("Removing shell launchers from $launchersDirectory")
        for (tool in tools) {
            removeLauncher(launchersDirectory, tool)
        }
    }

    private fun createLauncher(launchersDirectory: Path, tool: ToolInfo) {
        // Hidden tools never get a launcher file.
        if (tool.hidden) return

        // Any failure, including one thrown by a listener, is logged and swallowed, so one bad
        // tool does not stop createLaunchers from handling the rest.
        try {
            val launcherPath = launchersDirectory.resolve(tool.launcherName)
            shellLauncherCreator.createLauncher(tool, launcherPath)
            listeners.forEach { it.onShellLauncherCreated(tool, launcherPath) }
        } catch (e: Exception) {
            Logger.error(e, "Unable to create shell launcher '${tool.launcherName}' for ${tool.fullPath}")
        }
    }

    private fun removeLauncher(launchersDirectory: Path, tool: ToolInfo) {
        try {
            val launcherPath = launchersDirectory.resolve(tool.launcherName)
            fileSystem.delete(launcherPath)
            Logger.debug("Removed shell launcher '${tool.launcherName}' for ${tool.fullPath}")
            listeners.forEach { it.onShellLauncherRemoved(launcherPath) }
        } catch (e: Exception) {
            Logger.error(e, "Unable to remove shell launcher '${tool.launcherName}' linked to ${tool.fullPath}")
        }
    }

    /**
     * Used only in log messages: the install directory, joined with the command when one is set.
     */
    private val ToolInfo.fullPath: Path
        get() = command?.let { installDir.resolve(it) } ?: installDir

    /**
     * Returns null when the resolver gives no launcher name, which makes every handler skip the
     * tool.
     */
    private fun ToolInstance.toToolInfo(launcherName: String? = shellLauncherNameResolver.resolveName(this)): ToolInfo? {
        return if (launcherName == null) null else ToolInfo.of(this, launcherName)
    }
}
