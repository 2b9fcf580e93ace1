/*
 * Requests getWhatsNew for one channel over the stub's RPC client; the result is a StateFlow of a
 * nullable WhatsNewDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto

import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationServiceStub.getWhatsNew(
    channelId: String,
): StateFlow<WhatsNewDto?> {
    val ___client = __rpc_client
    val ___call = RpcCall(
        serviceType = RpcServiceStub.Companion,
        callableName = "getWhatsNew",
        rpcMethod = RpcServiceStub.getWhatsNewRpcMethod(
            channelId = channelId,
        ),
        clientId = __rpc_stub_id,
    )
    // The function's return type is what fixes the reply type that client.call infers here.
    return ___client.call(___call)
}
