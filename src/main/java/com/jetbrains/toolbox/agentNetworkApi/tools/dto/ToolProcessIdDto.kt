package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.process.serialization.PidSerializer
import kotlinx.serialization.Serializable

/**
 * Names one process the remote side manages.
 */
@Serializable
data class ToolProcessIdDto(
  @Serializable(PidSerializer::class) val pid: Pid,
)
