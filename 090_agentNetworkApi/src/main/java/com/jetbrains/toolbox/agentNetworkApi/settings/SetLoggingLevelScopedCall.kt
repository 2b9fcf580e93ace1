/*
 * Sends a LoggingLevelDto to the remote settings service as an RPC call.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto

public suspend fun SettingsService.`$rpcServiceStub`.setLoggingLevel(value: LoggingLevelDto) {
    // Bundles the stub, method name, wrapped argument and stub id into one call.
    val call = kotlinx.rpc.RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setLoggingLevel",
        SettingsService.`$rpcServiceStub`.`setLoggingLevel$rpcMethod`(value),
        __rpc_stub_id
    )
    __rpc_client.call<Unit>(call)
}
