/*
 * Launches tools for the caller: a channel-based launch looks the channel up in the tool manager's
 * current model, optionally applies split-mode state to it, merges the resulting arguments with
 * the caller's, and hands everything to the launcher. A path-based launch skips the model and goes
 * straight to the launcher's child-tool launch.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okio.Path
import org.tinylog.kotlin.Logger

class LocalToolLaunchManager(
    private val toolManager: ToolManager,
    private val toolLauncher: ToolLauncher,
    private val splitModeHelper: IntelliJSplitModeHelper,
) : ToolLaunchManager {

    override fun launchTool(
        channelId: ChannelId,
        toolId: String,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?,
    ): Deferred<Unit> {

        val channel = toolManager.model.value[channelId] ?: run {
            Logger.error("Can't find channelId: $channelId")
            // An unknown channel launches nothing and returns an already-completed Deferred, so a
            // caller awaiting the result does not block.
            return CompletableDeferred(Unit)
        }

        // A null runInSplitMode adds no split-mode arguments. Otherwise the split-mode state is set
        // on the channel first, and the arguments it returns are passed to the launcher, followed
        // by the caller's launch arguments.
        val splitModeArguments =
            runInSplitMode?.let {
                splitModeHelper.setSplitModeState(channel.channel, it).launchArguments
            }
        // Example: split-mode ["a"] and caller ["b"] give ["a", "b"]; if only one list is present,
        // just that list is passed; if both are null, the launcher gets null rather than an empty
        // list.
        val finalLaunchArguments =
            if (splitModeArguments == null && launchArguments == null) null
            else splitModeArguments.orEmpty() + launchArguments.orEmpty()

        return toolLauncher.launchTool(
            channelId = channelId,
            wait = wait,
            runAsMode = runAs,
            applicationArguments = finalLaunchArguments,
        )
    }

    override fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode,
    ): Deferred<Unit> {
        // Launches the given path with no channel lookup and no split-mode handling.
        return toolLauncher.launchChildTool(path, arguments, runAsMode)
    }
}
