/*
 * Sends a Boolean for setUpdateAllAutomatically as one RpcCall through the stub's client and
 * suspends until the call returns.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.RpcCall

/**
 * Sends the setUpdateAllAutomatically call through this stub's RPC client.
 */
public suspend fun SettingsService.`$rpcServiceStub`.callSetUpdateAllAutomatically(value: Boolean) {
    val __call = RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setUpdateAllAutomatically",
        SettingsService.`$rpcServiceStub`.`setUpdateAllAutomatically$rpcMethod`(
            value = value
        ),
        __rpc_stub_id
    )

    // Any error the client raises propagates to the caller, since nothing here catches it.
    return __rpc_client.call(__call)
}
