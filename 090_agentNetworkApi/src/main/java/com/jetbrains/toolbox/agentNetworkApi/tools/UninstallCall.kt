/*
 * Sends an uninstall call keyed by a channel id, not a tool id, over the stub's RPC client and
 * suspends until it completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationServiceStub.uninstall(channelId: String) {
    val ___client = __rpc_client
    val ___call = RpcCall(
        serviceType = RpcServiceStub.Companion,
        callableName = "uninstall",
        rpcMethod = RpcServiceStub.uninstallRpcMethod(
            channelId = channelId,
        ),
        clientId = __rpc_stub_id,
    )
    ___client.call<Unit>(___call)
}
