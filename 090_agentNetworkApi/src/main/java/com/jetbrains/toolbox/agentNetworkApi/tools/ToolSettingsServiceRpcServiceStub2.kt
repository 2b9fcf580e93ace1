/*
 * Sends selectUpdateToOption with a channel id and an Int value through the stub's RPC client and
 * returns Unit once the call completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall
import kotlinx.rpc.descriptor.RpcServiceDescriptor

/**
 * Both arguments go through `selectUpdateToOption$rpcMethod` into the RpcCall; the Int is not
 * checked or range-limited here.
 */
internal suspend fun ToolSettingsService.`$rpcServiceStub`.selectUpdateToOption(remoteChannelId: RemoteChannelId, `value`: Int): Unit = __rpc_client.`call`(
    RpcCall(
        ToolSettingsService.`$rpcServiceStub`.Companion as RpcServiceDescriptor,
        "selectUpdateToOption",
        ToolSettingsService.`$rpcServiceStub`.`selectUpdateToOption$rpcMethod`(remoteChannelId, `value`),
        __rpc_stub_id,
    )
)
