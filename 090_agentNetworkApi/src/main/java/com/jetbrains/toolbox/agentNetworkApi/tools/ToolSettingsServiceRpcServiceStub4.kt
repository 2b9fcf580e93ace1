/*
 * Sends setCustomName with a channel id and a String value to the stub's RPC client and suspends
 * until the call returns.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall
import kotlinx.rpc.descriptor.RpcServiceDescriptor

/**
 * The String is forwarded as given, so empty or blank names are not rejected before the call.
 */
internal suspend fun ToolSettingsService.`$rpcServiceStub`.setCustomName(remoteChannelId: RemoteChannelId, `value`: String): Unit = __rpc_client.`call`(
    RpcCall(
        ToolSettingsService.`$rpcServiceStub`.Companion as RpcServiceDescriptor,
        "setCustomName",
        ToolSettingsService.`$rpcServiceStub`.`setCustomName$rpcMethod`(remoteChannelId, `value`),
        __rpc_stub_id,
    )
)
