/*
 * Turns launch requests into coroutine jobs that hand the work to a platform ProcessLauncher. For
 * a channel, it looks up the current tool state in the ToolManager model and launches only
 * installed tools. Child tools are launched straight from a path and argument list.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okio.Path

class LocalToolLauncher(
    private val processLauncher: ProcessLauncher,
    private val toolManager: ToolManager,
    private val coroutineScope: CoroutineScope,
) : ToolLauncher {

    override fun launchTool(
        channelId: ChannelId,
        projectPath: String?,
        wait: Boolean,
        runAs: RunAsMode,
    ) = coroutineScope.launch {
        // Reads the model's current snapshot. A missing channel throws inside the coroutine, so
        // the failure goes to the returned Job and its scope rather than to the caller.
        val channelState = toolManager.model.value[channelId]
            ?: error("Channel $channelId not found")

        val tool = channelState.tool
        // Channels whose tool is not installed complete quietly without launching anything.
        if (tool !is InstalledTool) return@launch

        processLauncher.launch(
            ToolParameters.of(installedTool = tool, channel = channelState.channel),
            ProcessParameters(
                arguments = listOfNotNull(projectPath),
                wait = wait,
                runAs = runAs
            )
        )
    }

    /**
     * Uses the default ProcessParameters, with no extra arguments and the default wait and run-as
     * settings.
     */
    override fun launchChildTool(path: Path, arguments: List<String>) = coroutineScope.launch {
        processLauncher.launch(ToolParameters.of(path, arguments))
    }
}
