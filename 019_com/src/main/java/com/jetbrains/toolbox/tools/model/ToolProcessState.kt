/*
 * Models the lifecycle of an external tool process as a closed set of immutable states, from no
 * process through launching, discovery and running to exit. Capability interfaces cut across these
 * states so callers can read a pid, channel id, connection, remote dev status or project set
 * without matching every state. Data classes give value equality, so two states with equal fields
 * compare equal.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters

sealed interface ToolProcessState {
  /**
   * Callers can test for these interfaces with `is` and read the field directly; the Maybe
   * variants return null when a state lacks that value.
   */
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

  /**
   * Groups the states that hold a pid together with an optional connection, channel id and remote
   * dev status.
   */
  sealed interface RunningProcess : ToolProcessState,
    HasPid,
    MaybeHasConnection,
    MaybeHasChannelId,
    MaybeHasRemoteDevStatus

  data object NoProcess : ToolProcessState

  /**
   * Carries the launch request itself; every field except channelId may be null.
   */
  data class Launching(
    val channelId: ChannelId,
    val projectPath: String?,
    val runAs: RunAsMode?,
    val launchArguments: List<String>?,
    val handleOut: ProcessOutputHandler?,
    val handleErr: ProcessOutputHandler?,
    val toolParametersOverride: ToolParameters?,
  ) : ToolProcessState

  data class Discovering(
    override val connection: IdeConnection,
  ) : ToolProcessState, MaybeHasConnection

  /**
   * Holds both a pid and a channel id, yet implements neither HasPid nor MaybeHasChannelId, so
   * checks through those interfaces do not match it.
   */
  data class DiscoveringViaStatus(
    val channelId: ChannelId,
    val pid: Pid,
  ) : ToolProcessState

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
  ) : RunningProcess, HasProjects

  data class ToolError(
    override val pid: Pid,
    override val channelId: ChannelId?,
    override val connection: IdeConnection?,
    override val projects: Set<ProjectId>,
    override val remoteDevStatus: ToolRemoteDevStatus?,
  ) : RunningProcess, HasProjects

  /**
   * Exposes its channel id through MaybeHasChannelId, but its pid cannot be read through HasPid.
   */
  data class Exiting(
    val pid: Pid,
    val forced: Boolean,
    override val channelId: ChannelId?,
  ) : ToolProcessState, MaybeHasChannelId

  data object Terminated : ToolProcessState
}
