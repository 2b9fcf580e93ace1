/*
 * Packs a proxy port number into an RpcCall for the setProxyPort method and sends it through the
 * stub's client.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import kotlinx.rpc.RpcCall

/**
 * Sends the setProxyPort call through this stub's RPC client.
 */
public suspend fun SettingsService.`$rpcServiceStub`.callSetProxyPort(value: Int) {
    val __call = RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setProxyPort",
        SettingsService.`$rpcServiceStub`.`setProxyPort$rpcMethod`(
            value = value
        ),
        __rpc_stub_id
    )

    // Suspends until the client call completes; nothing here catches errors, so they reach the
    // caller.
    return __rpc_client.call(__call)
}
