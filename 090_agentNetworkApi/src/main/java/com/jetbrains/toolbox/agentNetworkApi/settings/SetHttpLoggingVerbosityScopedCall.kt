/*
 * Sends a new HTTP logging verbosity to the remote settings service and suspends until the RPC
 * call completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto

public suspend fun SettingsService.`$rpcServiceStub`.setHttpLoggingVerbosity(value: HttpLoggingVerbosityDto) {
    // The method name string must match the service method.
    val call = kotlinx.rpc.RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setHttpLoggingVerbosity",
        SettingsService.`$rpcServiceStub`.`setHttpLoggingVerbosity$rpcMethod`(value),
        __rpc_stub_id
    )
    __rpc_client.call<Unit>(call)
}
