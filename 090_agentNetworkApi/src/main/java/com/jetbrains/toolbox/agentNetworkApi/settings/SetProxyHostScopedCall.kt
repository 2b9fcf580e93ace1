/*
 * Sends the proxy host string to the remote settings service; the caller suspends until the RPC
 * call returns.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

public suspend fun SettingsService.`$rpcServiceStub`.setProxyHost(value: String) {
    val call = kotlinx.rpc.RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setProxyHost",
        SettingsService.`$rpcServiceStub`.`setProxyHost$rpcMethod`(value),
        __rpc_stub_id
    )
    __rpc_client.call<Unit>(call)
}
