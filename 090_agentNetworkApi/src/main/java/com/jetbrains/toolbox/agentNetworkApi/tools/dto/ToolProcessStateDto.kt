/*
 * Serializable lifecycle states of a tool's process, from no process through running, active,
 * failed and exiting to terminated; being sealed, kotlinx.serialization encodes them
 * polymorphically.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.interop.Pid
import kotlinx.serialization.Serializable

@Serializable
public sealed interface ToolProcessStateDto {
  
  @Serializable
  public data object NoProcessDto : ToolProcessStateDto

  /**
   * Outside code cannot call the private constructor, so instances come from deserialization or
   * from code inside the class.
   */
  @Serializable
  public data class ProcExistsDto private constructor(
          val pid: Pid, val channelId: RemoteChannelId?, val remoteDevStatus: ToolRemoteDevStatusDto? = null) :
          ToolProcessStateDto

  /**
   * remoteDevStatus defaults to null, so input may omit it.
   */
  @Serializable
  public data class ToolActiveDto private constructor(
          val pid: Pid, val channelId: RemoteChannelId?, val projects: Set<String>, val remoteDevStatus: ToolRemoteDevStatusDto? = null
  ) : ToolProcessStateDto
  
  @Serializable
  public data class ToolErrorDto private constructor(
          val pid: Pid, val channelId: RemoteChannelId?, val projects: Set<String>, val remoteDevStatus: ToolRemoteDevStatusDto? = null) :
          ToolProcessStateDto
  
  /**
   * forced tells a forced exit from a normal one; projects are no longer kept.
   */
  @Serializable
  public data class ExitingDto private constructor(val pid: Pid, val forced: Boolean, val channelId: RemoteChannelId?) : ToolProcessStateDto
  
  @Serializable
  public data object TerminatedDto : ToolProcessStateDto

  /**
   * The empty companion is a receiver for extension functions on ToolProcessStateDto.Companion.
   */
  public companion object
}
