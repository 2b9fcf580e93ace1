/*
 * Sends the proxy configuration URL string to the remote settings service and suspends until the
 * RPC call completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

public suspend fun SettingsService.`$rpcServiceStub`.setProxyConfigurationUrl(value: String) {
    val call = kotlinx.rpc.RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setProxyConfigurationUrl",
        SettingsService.`$rpcServiceStub`.`setProxyConfigurationUrl$rpcMethod`(value),
        __rpc_stub_id
    )
    __rpc_client.call<Unit>(call)
}
