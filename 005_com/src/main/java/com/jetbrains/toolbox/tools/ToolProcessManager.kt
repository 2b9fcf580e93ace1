package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for looking up, watching and launching tool processes. Lookups by pid or channel id are
 * suspending and give a single process or null. The matching getProcessesFor… calls are not
 * suspending and return a Flow of sets, so one id can map to several processes over time. An
 * unknown id yields null from a lookup, never an exception. Because processes is a StateFlow, its
 * current set can be read without suspending, and new collectors get that set first. Being a Set,
 * it holds each ToolProcess only once under that type's equality. launchTool returns before the
 * tool is fully initialized, so callers must watch initializationState rather than assume it is
 * running. The nullable launch options (workingDirectory, arguments, runAsMode, forceIsolation,
 * handlers, parameters) all default to null, so a call may pass only projectId and toolId. The
 * status maps are plain Flows keyed by ChannelId and ProjectId, separate from the process sets.
 */
interface ToolProcessManager {

    /**
     * Returns the process with the given ID.
     * If no such process exists, returns `null`.
     *
     * @param[pid] is a process ID. Allowed ID values range are [0, Long.MAX_VALUE].
     */
    suspend fun findByPid(pid: Long): ToolProcess?

    /**
     * Returns a flow that emits every time the process manager state changes.
     * The flow emits the current state of the process with the given ID.
     * If no such process exists, the flow will be empty.
     *
     * @param[pid] is a process ID. Allowed ID values range are [0, Long.MAX_VALUE].
     */
    fun getProcessesForPid(pid: Long): Flow<Set<ToolProcess>>

    /**
     * Returns a process with the given channel ID.
     * If no such process exists, returns `null`.
     *
     * @param[id] is a [ChannelId] property value of a channel to which the process is assigned.
     */
    suspend fun findByChannelId(id: String): ToolProcess?

    /**
     * Returns a flow that emits every time the process manager state changes.
     * The flow emits the current state of the process with the given channel ID.
     * If no such process exists, the flow will be empty.
     *
     * @param[channelId] is a [ChannelId] property value of a channel to which the process is assigned.
     */
    fun getProcessesForChannel(channelId: String): Flow<Set<ToolProcess>>

    /**
     * Returns a StateFlow that emits every time the process manager state changes.
     * The flow emits the current state of all tool processes managed by the process manager.
     */
    val processes: StateFlow<Set<ToolProcess>>

    /**
     * Starts a new tool process with the given parameters.
     * It is recommended to use all available parameters for the launch process.
     * Specifying all parameters will help to avoid unexpected behavior.
     *
     * @param[projectId] can be obtained using [ToolProject.projectId] or
     * [ToolAccessibleProjectHandle.projectId].
     *   It correlates with the full path of the project.
     *   If the tool is installed on a remote host, the projectId will be a remote path.
     * @param[toolId] can be obtained using [ToolDefinition.id].
     *   It is provided while initializing the plugin.
     * @param[workingDirectory] is an optional parameter. It indicates the directory where the tool is
     * started.
     *   CLI mode requires a valid directory. If not provided, it defaults to the directory of a project.
     *   If the tool is installed locally, the `workingDirectory` specifies a local path.
     *   If the tool is installed on a remote host, its value specifies a remote path.
     *   If null or blank, it is treated as if it was not provided and the default value is used instead.
     * @param[arguments] is an optional parameter. It contains arguments for the start of a tool process.
     *   If the tool is installed locally, the `arguments` specifies the local path.
     *   If the tool is installed on a remote host, its value specifies a remote path.
     *   If null or empty, it is treated as if it was not provided and the default value is used instead.
     * @param[runAsMode] is an optional parameter. It specifies whether the tool is started in the CLI or
     * GUI mode.
     *   If not provided, it defaults to `null`.
     *   If `null`, the value from preferences is used.
     *   The CLI mode is not supported with the
     *   [forceIsolation][launch process isolation] mode.
     * @param[forceIsolation] is an optional parameter. It indicates whether to start a tool process in
     * isolation.
     *   If not provided, defaults to `false`.
     *   [Users can enable "Force isolation"]
     *   [launch process isolation][launch process isolation] mode from
     *   the preferences menu.
     *   When the tool is in isolation mode, it does not look for updates or transmit data.
     *   Besides, the [runAsMode] value is ignored and the tool is started in the GUI mode.
     * @param[stdoutHandler] is an optional parameter. It handles all output from the launched tool.
     *   If not provided, it defaults to `null`.
     * @param[stderrHandler] is an optional parameter. It handles all error output from the launched tool.
     *   If not provided, it defaults to `null`.
     * @param[parameters] is a specific object that can have a value provided via deep link.
     *   If you don't know how to create parameters, refer to Toolbox SDK documentation.
     *   Users can consume deep links via Toolbox deep link paths supported by plugins.
     *   The parameters will be passed to the environment variables under the
     *   [TWO_PART_DEEP_LINK_PARAMETERS][EnvironmentVariables.TWO_PART_DEEP_LINK_PARAMETERS]
     *   key. Value of the key is a non-nullable string that contains valid serialized JSON.
     *   You can consume parameters, for example, in `JavaScript` code, using `JSON.parse(parameters)`.
     *
     * @return a [ToolProcess] instance that represents the launched tool process.
     *   The [ToolProcess.initializationState] property determines its state at any given moment.
     *
     * @throws[ToolInitializationException] if a fatal exception occurs during the launching process.
     *   While the initialization is in progress, tools or projects cannot be launched.
     *   When the process is completely initialized,
     *   the limitations imposed are removed.
     */
    suspend fun launchTool(
        projectId: ProjectId,
        toolId: ToolId,
        workingDirectory: String? = null,
        arguments: List<String>? = null,
        runAsMode: RunAsMode? = null,
        forceIsolation: Boolean? = null,
        stdoutHandler: ProcessOutputHandler? = null,
        stderrHandler: ProcessOutputHandler? = null,
        parameters: ToolParameters? = null,
    ): ToolProcess

    /**
     * Returns a flow of channel tool statuses.
     * Can be used to track any status change for active channels.
     * Statuses aggregated from all [ChannelTool] objects responsible for them.
     */
    val statusPerChannel: Flow<Map<ChannelId, ToolStatus>>

    /**
     * Returns a flow of project tool statuses.
     * Can be used to track any status change for active projects.
     * Statuses aggregated from all [ProjectTool] objects responsible for them.
     */
    val statusPerProject: Flow<Map<ProjectId, ProjectStatus>>
}
