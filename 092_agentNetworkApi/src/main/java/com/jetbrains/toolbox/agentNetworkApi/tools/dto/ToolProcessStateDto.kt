/*
 * Models a tool process's states as one serializable sealed hierarchy: no process, a process with
 * a pid, active or in error with a set of project strings, exiting with the state it left, or
 * terminated.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.process.serialization.PidSerializer
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolProcessStateDto {

  @Serializable
  data object NoProcessDto : ToolProcessStateDto

  /**
   * With kotlinx serialization, input that lacks remoteDevStatus decodes with the null default.
   */
  @Serializable
  data class ProcExistsDto(
    @Serializable(with = PidSerializer::class) val pid: Pid,
    val channelId: RemoteChannelId?,
    val remoteDevStatus: ToolRemoteDevStatusDto? = null
  ) : ToolProcessStateDto

  @Serializable
  data class ToolActiveDto(
    @Serializable(with = PidSerializer::class) val pid: Pid,
    val channelId: RemoteChannelId?,
    val projects: Set<String>,
    val remoteDevStatus: ToolRemoteDevStatusDto? = null
  ) : ToolProcessStateDto

  @Serializable
  data class ToolErrorDto(
    @Serializable(with = PidSerializer::class) val pid: Pid,
    val channelId: RemoteChannelId?,
    val projects: Set<String>,
    val remoteDevStatus: ToolRemoteDevStatusDto? = null
  ) : ToolProcessStateDto

  /**
   * previousState may be any variant, including another ExitingDto, so the value nests
   * recursively.
   */
  @Serializable
  data class ExitingDto(val forced: Boolean, val previousState: ToolProcessStateDto) : ToolProcessStateDto

  /**
   * No pid is kept here, unlike the running states.
   */
  @Serializable
  data class TerminatedDto(val channelId: RemoteChannelId?, val wasRemoteIde: Boolean) : ToolProcessStateDto
}
