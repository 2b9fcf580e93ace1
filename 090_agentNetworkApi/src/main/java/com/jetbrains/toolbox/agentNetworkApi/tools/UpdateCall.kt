/*
 * Sends an update call for one channel id over the stub's RPC client, suspending until the call
 * completes with no result.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationServiceStub.update(channelId: String) {
    val ___client = __rpc_client
    val ___call = RpcCall(
        serviceType = RpcServiceStub.Companion,
        callableName = "update",
        rpcMethod = RpcServiceStub.updateRpcMethod(
            channelId = channelId,
        ),
        clientId = __rpc_stub_id,
    )
    ___client.call<Unit>(___call)
}
