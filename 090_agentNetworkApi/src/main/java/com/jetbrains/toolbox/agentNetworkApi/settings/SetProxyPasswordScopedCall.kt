/*
 * Sends the proxy password string to the remote settings service over RPC, suspending until the
 * call completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

public suspend fun SettingsService.`$rpcServiceStub`.setProxyPassword(value: String) {
    val call = kotlinx.rpc.RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setProxyPassword",
        SettingsService.`$rpcServiceStub`.`setProxyPassword$rpcMethod`(value),
        __rpc_stub_id
    )
    __rpc_client.call<Unit>(call)
}
