/*
 * Asks the remote settings service to set the allow-patches flag, suspending until the RPC call
 * completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

public suspend fun SettingsService.`$rpcServiceStub`.setAllowPatches(value: Boolean) {
    val call = kotlinx.rpc.RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setAllowPatches",
        SettingsService.`$rpcServiceStub`.`setAllowPatches$rpcMethod`(value),
        __rpc_stub_id
    )
    __rpc_client.call<Unit>(call)
}
