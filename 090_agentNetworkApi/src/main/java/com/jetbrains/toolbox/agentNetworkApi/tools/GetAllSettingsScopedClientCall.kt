/*
 * Sends a no-argument getAllSettings request through this stub's RPC client and returns a state
 * flow of settings for each channel.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

/**
 * Scoped client call for getAllSettings
 */
public suspend fun ToolSettingsService.`$rpcServiceStub`.getAllSettingsScopedClientCall(): StateFlow<Map<RemoteChannelId, ToolSettingsDto>> {
    val client = __rpc_client
    // Bundles the stub companion, method name and method descriptor with this stub's id into one
    // call value.
    val call = RpcCall(
        ToolSettingsService.`$rpcServiceStub`.Companion,
        "getAllSettings",
        ToolSettingsService.`$rpcServiceStub`.`getAllSettings$rpcMethod`,
        __rpc_stub_id
    )
    return client.call(call)
}
