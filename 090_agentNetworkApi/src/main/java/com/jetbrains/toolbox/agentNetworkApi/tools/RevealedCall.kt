/*
 * Sends a revealed call carrying one tool id over the stub's RPC client and suspends until it
 * completes; no result is returned.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationServiceStub.revealed(toolId: String) {
    val ___client = __rpc_client
    val ___call = RpcCall(
        serviceType = RpcServiceStub.Companion,
        callableName = "revealed",
        rpcMethod = RpcServiceStub.revealedRpcMethod(
            toolId = toolId,
        ),
        clientId = __rpc_stub_id,
    )
    ___client.call<Unit>(___call)
}
