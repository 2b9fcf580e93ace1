/*
 * Sends setAutoUpdate with a channel id and a Boolean flag through the stub's RPC client,
 * suspending until the call returns Unit.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall
import kotlinx.rpc.descriptor.RpcServiceDescriptor

/**
 * Builds the RpcCall the same way as the other setters, differing only in the name string and the
 * `setAutoUpdate$rpcMethod` arguments.
 */
internal suspend fun ToolSettingsService.`$rpcServiceStub`.setAutoUpdate(remoteChannelId: RemoteChannelId, `value`: Boolean): Unit = __rpc_client.`call`(
    RpcCall(
        ToolSettingsService.`$rpcServiceStub`.Companion as RpcServiceDescriptor,
        "setAutoUpdate",
        ToolSettingsService.`$rpcServiceStub`.`setAutoUpdate$rpcMethod`(remoteChannelId, `value`),
        __rpc_stub_id,
    )
)
