/*
 * Builds an RpcCall carrying a ProxyDto.Type value for setProxyType and sends it through the
 * stub's client, suspending until it completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import kotlinx.rpc.RpcCall

/**
 * Sends the setProxyType call through this stub's RPC client.
 */
public suspend fun SettingsService.`$rpcServiceStub`.callSetProxyType(value: ProxyDto.Type) {
    // The call pairs the method name with a data object holding the argument and this stub's id.
    val __call = RpcCall(
        SettingsService.`$rpcServiceStub`,
        "setProxyType",
        SettingsService.`$rpcServiceStub`.`setProxyType$rpcMethod`(
            value = value
        ),
        __rpc_stub_id
    )

    return __rpc_client.call(__call)
}
