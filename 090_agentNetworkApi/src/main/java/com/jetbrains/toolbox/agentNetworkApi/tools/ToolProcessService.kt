package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.annotations.Rpc

/**
 * Served through kotlinx.rpc, so every call crosses the connection. Members suspend, and each
 * returned StateFlow holds a current value, so collectors first get the present set or state, then
 * later changes.
 */
@Rpc
public interface ToolProcessService {
    /**
     * Flow of currently managed processes.
     */
    public suspend fun getProcesses(): StateFlow<Set<ToolProcessIdDto>>

    /**
     * Gets a flow of processes bound to the specified channel and subscribes to its changes.
     */
    public suspend fun getProcessesByChannelId(channelId: RemoteChannelId): StateFlow<Set<ToolProcessIdDto>>


    /**
     * Gets a flow of process state and subscribes to its changes.
     */
    public suspend fun getState(toolProcessIdDto: ToolProcessIdDto): StateFlow<ToolProcessStateDto>

    /**
     * Initiates the shutdown of a specified process.
     */
    public suspend fun shutdown(toolProcessIdDto: ToolProcessIdDto, forced: Boolean)
}
