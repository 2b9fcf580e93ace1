/*
 * Describes, as serializable data, a tool process's state: no process, existing, active, in error,
 * exiting, terminated or failed. Because the interface is sealed, kotlinx.serialization can encode
 * any variant polymorphically under a class discriminator, so one field can hold whichever state
 * applies.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.process.serialization.PidSerializer
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolProcessStateDto {

    @Serializable
    data object NoProcessDto : ToolProcessStateDto

    @Serializable
    data class ProcExistsDto(
        @Serializable(with = PidSerializer::class)
        val pid: Pid,
        val channelId: RemoteChannelId?,
        val remoteDevStatus: ToolRemoteDevStatusDto? = null
    ) : ToolProcessStateDto

    @Serializable
    data class ToolActiveDto(
        @Serializable(with = PidSerializer::class)
        val pid: Pid,
        val channelId: RemoteChannelId?,
        val projects: Set<String>,
        val remoteDevStatus: ToolRemoteDevStatusDto? = null
    ) : ToolProcessStateDto

    @Serializable
    data class ToolErrorDto(
        @Serializable(with = PidSerializer::class)
        val pid: Pid,
        val channelId: RemoteChannelId?,
        val projects: Set<String>,
        val remoteDevStatus: ToolRemoteDevStatusDto? = null
    ) : ToolProcessStateDto

    @Serializable
    data class ExitingDto(
        val forced: Boolean,
        val previousState: ToolProcessStateDto
    ) : ToolProcessStateDto

    @Serializable
    data class TerminatedDto(
        val channelId: RemoteChannelId?,
        val wasRemoteIde: Boolean
    ) : ToolProcessStateDto

    @Serializable
    data class FailedDto(
        val channelId: RemoteChannelId?,
        val wasRemoteIde: Boolean,
        val message: String? = null,
        val stacktrace: String? = null
    ) : ToolProcessStateDto
}
