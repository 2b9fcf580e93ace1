/*
 * Declares tool launching either by channel and tool ID, where every option has a default, or by
 * executable path; it also exposes an observable set of channels being opened.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow
import okio.Path

interface ToolLaunchManager {
    val currentlyOpening: StateFlow<Set<ChannelId>>

    suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectId: ProjectId? = null,
        arguments: List<String>? = null,
        reuseWindow: Boolean = false,
        runAsMode: RunAsMode? = null,
        confirm: Boolean? = null
    )

    /**
     * This form has no defaults, so callers must always pass arguments and run mode.
     */
    suspend fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode
    )
}
