/*
 * Sends a resolveToolId request carrying a product code over the stub's RPC client and returns the
 * ApplicationType reply, which may be null.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationServiceStub.resolveToolId(productCode: String): ApplicationType? {
    val ___client = __rpc_client
    val ___call = RpcCall(
        serviceType = RpcServiceStub.Companion,
        callableName = "resolveToolId",
        rpcMethod = RpcServiceStub.resolveToolIdRpcMethod(
            productCode = productCode,
        ),
        clientId = __rpc_stub_id,
    )
    return ___client.call(___call)
}
