/*
 * Defines the closed set of events about a tool process: launch, discovery, attach, status
 * reports, exit and failure. Queueable marks the events that can be queued, and Request.Shutdown
 * is the one queueable type declared here.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters

/**
 * Sealed, so a when expression over these events can be exhaustive without an else branch.
 */
sealed interface ToolProcessEvent {

    data class Launch(
        val channelId: ChannelId,
        val projectPath: String?,
        val runAs: RunAsMode?,
        val launchArguments: List<String>?,
        val handleOut: ProcessOutputHandler?,
        val handleErr: ProcessOutputHandler?,
        val toolParametersOverride: ToolParameters?
    ) : ToolProcessEvent

    data class Discover(val connection: IdeConnection) : ToolProcessEvent
    data class DiscoverViaStatus(val channelId: ChannelId, val pid: Pid) : ToolProcessEvent
    data class Attach(
        val processHandle: ProcessHandle,
        val pid: Pid,
        val channelId: ChannelId?,
    ) : ToolProcessEvent

    data class InjectChannelId(val channelId: ChannelId) : ToolProcessEvent

    sealed interface Queueable : ToolProcessEvent

    /**
     * Unlike Queueable and Request, this interface is not sealed, so its implementations may be
     * declared in other packages or modules.
     */
    interface Multiqueueable : Queueable

    sealed interface Request : Queueable {
        data class Shutdown(val forced: Boolean) : Request
    }

    data class Exit(val pid: Pid) : ToolProcessEvent

    data class Failure(val cause: Throwable) : ToolProcessEvent

    data class Status(val state: ProcState, val projects: Set<ProjectId>, val remoteDevStatus: ToolRemoteDevStatus?) :
        ToolProcessEvent {
        /**
         * Only Ok and Error exist, so checks on the state can cover both cases exhaustively.
         */
        sealed interface ProcState {
            data object Ok : ProcState
            data object Error : ProcState
        }
    }

    data object StatusTimeout : ToolProcessEvent

    /**
     * Unlike the other events, it holds the pid as a raw Long rather than a Pid.
     */
    data class LegacyStatus(
        val pid: Long,
        val applicationType: ApplicationType,
        val buildNumber: BuildNumber,
        val joinLink: String?,
        val isUiResponsive: Boolean
    ) : ToolProcessEvent

}
