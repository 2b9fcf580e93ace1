/*
 * Declares suspend operations for finding and launching tool processes and for observing them as
 * StateFlow snapshots, either as sets of processes or as status maps keyed by channel or project.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlinx.coroutines.flow.StateFlow

interface ToolProcessManager {

    /**
     * Returns a process directly rather than null, so lookup behavior for a channel without one is
     * left to implementations.
     */
    suspend fun findByChannelId(channelId: ChannelId): ToolProcess


    suspend fun getProcessesForChannel(channelId: ChannelId): StateFlow<Set<ToolProcess>>


    suspend fun getProcesses(): StateFlow<Set<ToolProcess>>

    /**
     * Every setting after projectId is optional and defaults to null.
     */
    suspend fun launchTool(
        channelId: ChannelId,
        projectId: ProjectId,
        workingDirectory: String? = null,
        args: List<String>? = null,
        runAsMode: RunAsMode? = null,
        detached: Boolean? = null,
        stdoutHandler: ProcessOutputHandler? = null,
        stderrHandler: ProcessOutputHandler? = null,
        parameters: ToolParameters? = null,
    ): ToolProcess


    suspend fun getStatusPerChannel(): StateFlow<Map<ChannelId, ToolStatus>>


    suspend fun getStatusPerProject(): StateFlow<Map<ProjectId, ProjectStatus>>
}
