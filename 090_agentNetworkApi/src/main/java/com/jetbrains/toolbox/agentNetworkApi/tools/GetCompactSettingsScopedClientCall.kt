/*
 * Sends a no-argument getCompactSettings request through this stub's RPC client and returns a
 * state flow of compact settings for each channel.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

/**
 * Scoped client call for getCompactSettings
 */
public suspend fun ToolSettingsService.`$rpcServiceStub`.getCompactSettingsScopedClientCall(): StateFlow<Map<RemoteChannelId, CompactToolSettingsDto>> {
    val client = __rpc_client
    val call = RpcCall(
        ToolSettingsService.`$rpcServiceStub`.Companion,
        "getCompactSettings",
        ToolSettingsService.`$rpcServiceStub`.`getCompactSettings$rpcMethod`,
        __rpc_stub_id
    )
    // The client's generic call result is returned directly, and this function's declared
    // StateFlow return type fixes its type.
    return client.call(call)
}
