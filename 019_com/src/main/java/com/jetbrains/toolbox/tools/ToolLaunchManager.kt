/*
 * Declares how tools are launched: by channel and tool id with optional extra arguments, waiting,
 * run mode and force flag, or by an executable path and target arguments. Both return a deferred
 * result, and a state flow exposes the channels currently opening.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

import okio.Path

interface ToolLaunchManager {
    fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        extra: String? = null,
        extraArgs: List<String>? = null,
        wait: Boolean = false,
        runAs: RunAsMode? = null,
        force: Boolean? = null,
    ): Deferred<Unit>

    fun launchTool(
        path: Path,
        target: List<String>,
        runAs: RunAsMode
    ): Deferred<Unit>
    
    val currentlyOpening: StateFlow<Set<ChannelId>>
}
