/*
 * Forwards a getSettings request for one remote channel to the stub's RPC client and returns the
 * settings as a StateFlow of ToolSettingsDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall
import kotlinx.rpc.descriptor.RpcServiceDescriptor

/**
 * Suspends until __rpc_client answers; the RpcCall carries the companion as descriptor, the
 * "getSettings" name, the channel id and __rpc_stub_id.
 */
internal suspend fun ToolSettingsService.`$rpcServiceStub`.getSettings(remoteChannelId: RemoteChannelId): StateFlow<ToolSettingsDto> = __rpc_client.`call`(
    RpcCall(
        ToolSettingsService.`$rpcServiceStub`.Companion as RpcServiceDescriptor,
        "getSettings",
        ToolSettingsService.`$rpcServiceStub`.`getSettings$rpcMethod`(remoteChannelId),
        __rpc_stub_id,
    )
)
