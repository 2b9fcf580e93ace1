package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.RpcCall

/**
 * Sends the throwException call through this stub's RPC client.
 */
public suspend fun SettingsService.`$rpcServiceStub`.callThrowException() {
    // With no arguments, the method descriptor is passed as an object instead of being
    // constructed.
    val __call = RpcCall(
        SettingsService.`$rpcServiceStub`,
        "throwException",
        SettingsService.`$rpcServiceStub`.`throwException$rpcMethod`,
        __rpc_stub_id
    )

    return __rpc_client.call(__call)
}
