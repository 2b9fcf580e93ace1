package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.platform.os.process.model.Pid
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The three Flow methods are sent as server-streaming calls and the two suspend methods as single
 * calls; the kotlinx.rpc compiler plugin generates the stub.
 */
@Rpc
interface ToolProcessService {
  fun getProcesses(): Flow<Set<ToolProcessIdDto>>

  fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>>

  fun getState(toolProcessIdDto: ToolProcessIdDto): Flow<ToolProcessStateDto>

  suspend fun shutdown(toolProcessIdDto: ToolProcessIdDto,
                       forced: Boolean)

  suspend fun destroy(pids: List<Pid>,
                      forced: Boolean,
                      timeout: Duration): Boolean
}
