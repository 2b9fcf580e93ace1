/*
 * Sends the instant-rollback flag to the remote settings service, suspending until the RPC call
 * finishes; no result is read.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

public suspend fun SettingsService.`$rpcServiceStub`.setInstantRollback(value: Boolean) {
    val call = kotlinx.rpc.RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setInstantRollback",
        SettingsService.`$rpcServiceStub`.`setInstantRollback$rpcMethod`(value),
        __rpc_stub_id
    )
    __rpc_client.call<Unit>(call)
}
