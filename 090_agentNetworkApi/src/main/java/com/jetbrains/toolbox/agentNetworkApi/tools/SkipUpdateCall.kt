/*
 * Sends a skipUpdate call with a channel id and a build number over the stub's RPC client,
 * suspending until it completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationServiceStub.skipUpdate(channelId: String, buildNumber: String) {
    val ___client = __rpc_client
    // Both strings are passed by name to skipUpdateRpcMethod.
    val ___call = RpcCall(
        serviceType = RpcServiceStub.Companion,
        callableName = "skipUpdate",
        rpcMethod = RpcServiceStub.skipUpdateRpcMethod(
            channelId = channelId,
            buildNumber = buildNumber,
        ),
        clientId = __rpc_stub_id,
    )
    ___client.call<Unit>(___call)
}
