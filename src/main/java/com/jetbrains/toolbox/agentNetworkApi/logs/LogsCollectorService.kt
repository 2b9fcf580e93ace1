package com.jetbrains.toolbox.agentNetworkApi.logs

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Collects logs and returns them as multipart blobs.
 */
@Rpc
public interface LogsCollectorService {
    /**
     * Returns whether a log exists for the given channel.
     */
    public suspend fun logExists(channelId: RemoteChannelId): Boolean

    /**
     * Collects logs, optionally including the agent's, and returns them as a flow of blob parts.
     */
    public fun collectLogs(channelId: RemoteChannelId?, includeAgent: Boolean): Flow<MultipartBlobDto>
}
