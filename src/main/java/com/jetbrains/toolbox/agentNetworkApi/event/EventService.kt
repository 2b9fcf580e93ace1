/*
 * Declares a kotlinx.rpc event contract in which each method returns a Flow that the caller
 * collects to receive one kind of pushed event: notifications, plain String URL requests, and tool
 * restart or update requests.
 */
package com.jetbrains.toolbox.agentNetworkApi.event

import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import com.jetbrains.toolbox.agentNetworkApi.event.dto.RestartToolRequestDto
import com.jetbrains.toolbox.agentNetworkApi.event.dto.UpdateToolRequestDto

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface EventService {
    fun notifications(): Flow<NotificationDto>

    fun openUrlRequests(): Flow<String>

    fun restartToolRequests(): Flow<RestartToolRequestDto>

    fun updateToolRequests(): Flow<UpdateToolRequestDto>
}
