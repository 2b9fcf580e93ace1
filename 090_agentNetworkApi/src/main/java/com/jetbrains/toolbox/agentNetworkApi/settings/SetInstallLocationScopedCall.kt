/*
 * Sets the install location remotely and returns the service's String? reply; null may be passed
 * as the value.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

public suspend fun SettingsService.`$rpcServiceStub`.setInstallLocation(value: String?): String? {
    val call = kotlinx.rpc.RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setInstallLocation",
        SettingsService.`$rpcServiceStub`.`setInstallLocation$rpcMethod`(value),
        __rpc_stub_id
    )
    // The result type comes from the function's declared return type.
    return __rpc_client.call(call)
}
