/*
 * Wraps a proxy username string in an RpcCall for setProxyUsername and hands it to the stub's
 * client.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.RpcCall

/**
 * Sends the setProxyUsername call through this stub's RPC client.
 */
public suspend fun SettingsService.`$rpcServiceStub`.callSetProxyUsername(value: String) {
    // The name string and the data object both identify setProxyUsername, and the id ties the call
    // to this stub.
    val __call = RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setProxyUsername",
        SettingsService.`$rpcServiceStub`.`setProxyUsername$rpcMethod`(
            value = value
        ),
        __rpc_stub_id
    )

    return __rpc_client.call(__call)
}
