package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for managing tool processes.
 * Provides methods to launch tools, find processes by various criteria, and monitor tool status.
 */
interface ToolProcessManager {
    /**
     * A flow containing the current set of managed tool processes.
     */
    val processes: StateFlow<Set<ToolProcess>>

    /**
     * A flow of the [ToolProcess] objects associated with the given channel.
     */
    fun getProcessesForChannel(channelId: ChannelId): Flow<Set<ToolProcess>>

    /**
     * A flow of the [ToolProcess] objects associated with the given PIDs.
     */
    fun getProcessesForPids(pids: Set<Pid>): Flow<Set<ToolProcess>>

    /**
     * Launches a tool associated with the provided channel and launch options.
     *
     * @param channelId the ID of the channel
     * @param toolId the ID of the tool being launched
     * @param projectId optionally, the ID of the project associated with the tool
     * @param arguments optionally, the list of command-line arguments to pass to the tool
     * @param runAsMode optionally, the mode in which to run the tool
     * @param confirm optionally, whether to confirm the launch
     * @param outputHandler optionally, a handler for processing the tool's standard output
     * @param errorHandler optionally, a handler for processing the tool's error output
     * @param toolParameters optionally, additional parameters for launching the tool
     * @return the [ToolProcess] instance representing the launched tool
     */
    suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectId: ProjectId? = null,
        arguments: List<String>? = null,
        runAsMode: RunAsMode? = null,
        confirm: Boolean? = null,
        outputHandler: ProcessOutputHandler? = null,
        errorHandler: ProcessOutputHandler? = null,
        toolParameters: ToolParameters? = null,
    ): ToolProcess?

    /**
     * Attempts to terminate the processes associated with the provided PIDs.
     *
     * @param pids the PIDs of the processes to be terminated
     * @param force whether to forcefully terminate the process
     * @param gracefulTimeout the duration to wait before forcefully terminating the process
     * @return true if the process was successfully terminated, false otherwise
     */
    suspend fun destroy(
        pids: List<Pid>,
        force: Boolean = false,
        gracefulTimeout: Duration = 5.seconds
    ): Boolean

    /**
     * Finds a [ToolProcess] object associated with the provided PID.
     *
     * @param pid the PID to search for
     * @return the [ToolProcess] object or null if not found
     */
    suspend fun findByPid(pid: Pid): ToolProcess?

    /**
     * Finds a [ToolProcess] object associated with the provided instance ID (channelId).
     * @param channelId the channel id to search for
     * @return the [ToolProcess] object or null if not found
     */
    suspend fun findByChannelId(channelId: ChannelId): ToolProcess?

    /**
     * A flow mapping instance IDs (channels) to their corresponding [ToolStatus].
     */
    val statusPerChannel: Flow<Map<ChannelId, ToolStatus>>

    /**
     * A flow mapping project IDs to their corresponding [ProjectStatus].
     */
    val statusPerProject: Flow<Map<ProjectId, ProjectStatus>>
}
