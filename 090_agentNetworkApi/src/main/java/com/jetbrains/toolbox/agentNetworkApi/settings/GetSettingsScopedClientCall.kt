/*
 * Turns the remote getSettings method into a suspend callable. Each invoke builds an RpcCall with
 * the stub's descriptor and id, then returns the client's StateFlow of SettingsDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

public class GetSettingsScopedClientCall(private val stub: RpcServiceStub) {
    public suspend operator fun invoke(): StateFlow<SettingsDto> {
        val client = stub.__rpc_client
        val rpcCall = RpcCall(RpcServiceStub.serviceDescriptor, "getSettings", RpcServiceStub.GetSettingsRpcMethod, stub.__rpc_stub_id)
        return client.call(rpcCall)
    }
}
