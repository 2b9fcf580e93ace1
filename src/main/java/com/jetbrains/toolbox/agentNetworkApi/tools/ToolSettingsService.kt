/*
 * Declares a kotlinx.rpc service contract for per-channel tool settings: reads return Flows of
 * settings keyed by RemoteChannelId, while each change is a suspend call that takes a channel id
 * and one new value.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolSettingsService {
    fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>>
    fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>>
    /**
     * Emits a nullable settings object for one channel, so collectors must handle null emissions.
     */
    fun getSettings(remoteChannelId: RemoteChannelId): Flow<ToolSettingsDto?>
    suspend fun setAutoUpdate(remoteChannelId: RemoteChannelId, value: Boolean)
    suspend fun setCustomName(remoteChannelId: RemoteChannelId, value: String?)
    suspend fun selectUpdateToOption(remoteChannelId: RemoteChannelId, value: Int)
    suspend fun setKeepUsingVersion(remoteChannelId: RemoteChannelId, value: Boolean)
}
