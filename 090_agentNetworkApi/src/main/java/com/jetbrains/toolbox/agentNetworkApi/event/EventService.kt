/*
 * Declares an RPC service that streams notification objects and URL strings to open, as two flows.
 */
package com.jetbrains.toolbox.agentNetworkApi.event

import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface EventService {
    val notifications: Flow<NotificationDto>
    val openUrlRequests: Flow<String>
}
