/*
 * Models the lifecycle of a tool process as one closed set of states, from launch through
 * discovery and running to exit or failure. Small capability interfaces (pid, channel id,
 * connection, remote-dev status, projects) are mixed into the states that carry that data. The
 * extension properties at the end read those capabilities through safe casts, so callers get a
 * value or null without matching on every state.
 */
package com.jetbrains.toolbox.tools.model

import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.launcher.ToolParameters

sealed interface ToolProcessState {
    /**
     * Groups the live states; each one has a pid and may have a channel id, connection and
     * remote-dev status, and isRunning checks only for this type.
     */
    sealed interface RunningProcess : ToolProcessState, HasPid, MaybeHasChannelId, MaybeHasConnection, MaybeHasRemoteDevStatus

    sealed interface Terminated : ToolProcessState, MaybeHasChannelId {
        val wasRemoteIde: Boolean
    }

    data object NoProcess : ToolProcessState

    data class Launching(
        val channelId: ChannelId,
        val projectPath: String?,
        val runAs: RunAsMode?,
        val launchArguments: List<String>?,
        val handleOut: ProcessOutputHandler?,
        val handleErr: ProcessOutputHandler?,
        val toolParametersOverride: ToolParameters?,
    ) : ToolProcessState

    sealed interface HasPid {
        val pid: Pid
    }

    sealed interface MaybeHasChannelId {
        val channelId: ChannelId?
    }

    sealed interface MaybeHasConnection {
        val connection: IdeConnection?
    }

    sealed interface MaybeHasRemoteDevStatus {
        val remoteDevStatus: ToolRemoteDevStatus?
    }

    sealed interface HasProjects {
        val projects: Set<ProjectId>
    }

    data class Discovering(override val connection: IdeConnection) : MaybeHasConnection, ToolProcessState

    data class DiscoveringViaStatus(val channelId: ChannelId, val pid: Pid) : ToolProcessState

    data class ProcExists(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : RunningProcess

    data class ToolActive(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val projects: Set<ProjectId>,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : HasProjects, RunningProcess

    data class ToolError(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val projects: Set<ProjectId>,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : HasProjects, RunningProcess

    /**
     * Delegation makes Exiting report the wrapped state's pid, channel id, connection and
     * remote-dev status, but it is not HasProjects, so an exiting ToolActive exposes no projects.
     */
    data class Exiting(val forced: Boolean, val previousState: RunningProcess) : RunningProcess by previousState

    data class Exited(override val channelId: ChannelId?, override val wasRemoteIde: Boolean) : Terminated

    data class Failed(override val channelId: ChannelId?, override val wasRemoteIde: Boolean, val cause: Throwable) : Terminated
}

/**
 * True for ProcExists, ToolActive, ToolError and Exiting, and false for every other state.
 */
val ToolProcessState.isRunning: Boolean
    get() = this is ToolProcessState.RunningProcess

/**
 * Launching and DiscoveringViaStatus hold fields of these types without implementing HasPid or
 * MaybeHasChannelId, so pidOrNull and channelIdOrNull return null for them.
 */
val ToolProcessState.pidOrNull: Pid?
    get() = (this as? ToolProcessState.HasPid)?.pid

val ToolProcessState.channelIdOrNull: ChannelId?
    get() = (this as? ToolProcessState.MaybeHasChannelId)?.channelId

val ToolProcessState.connectionOrNull: IdeConnection?
    get() = (this as? ToolProcessState.MaybeHasConnection)?.connection
