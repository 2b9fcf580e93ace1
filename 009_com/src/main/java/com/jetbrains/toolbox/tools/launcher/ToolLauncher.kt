/*
 * Defines the launch API that returns a Job for each request, either by channel with optional
 * project, wait and run-as settings, or by child path.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.Job
import okio.Path

interface ToolLauncher {
    fun launchTool(
        channelId: ChannelId,
        projectPath: String? = null,
        wait: Boolean = false,
        runAs: RunAsMode = RunAsMode.RunAsUser,
    ): Job

    fun launchChildTool(path: Path, arguments: List<String>): Job
}
