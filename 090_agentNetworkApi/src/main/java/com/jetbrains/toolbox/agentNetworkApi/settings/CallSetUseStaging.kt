/*
 * Sends a Boolean for setUseStaging through the stub's RPC client as a single call, suspending
 * until it finishes.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.RpcCall

/**
 * Sends the setUseStaging call through this stub's RPC client.
 */
public suspend fun SettingsService.`$rpcServiceStub`.callSetUseStaging(value: Boolean) {
    // The argument is passed by name into the method's data object.
    val __call = RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setUseStaging",
        SettingsService.`$rpcServiceStub`.`setUseStaging$rpcMethod`(
            value = value
        ),
        __rpc_stub_id
    )

    return __rpc_client.call(__call)
}
