/*
 * Sends setKeepUsingVersion with a channel id and a Boolean through the stub's RPC client,
 * suspending until the remote call returns Unit.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall
import kotlinx.rpc.descriptor.RpcServiceDescriptor

/**
 * Any exception thrown by __rpc_client.call reaches the caller, because nothing here catches it.
 */
internal suspend fun ToolSettingsService.`$rpcServiceStub`.setKeepUsingVersion(
    remoteChannelId: RemoteChannelId,
    `value`: Boolean,
): Unit = __rpc_client.`call`(
    RpcCall(
        ToolSettingsService.`$rpcServiceStub`.Companion as RpcServiceDescriptor,
        "setKeepUsingVersion",
        ToolSettingsService.`$rpcServiceStub`.`setKeepUsingVersion$rpcMethod`(remoteChannelId, `value`),
        __rpc_stub_id,
    )
)
