/*
 * Sends an install request for one tool over the stub's RPC client and suspends until the call
 * completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationServiceStub.install(
    toolId: String,
    stableVersionName: String,
    latestBuildNumber: String,
) {
    val ___client = __rpc_client
    val ___call = RpcCall(
        serviceType = RpcServiceStub.Companion,
        callableName = "install",
        rpcMethod = RpcServiceStub.installRpcMethod(
            toolId = toolId,
            stableVersionName = stableVersionName,
            latestBuildNumber = latestBuildNumber,
        ),
        clientId = __rpc_stub_id,
    )
    // Unit is named explicitly because there is no return type to give call its type argument.
    ___client.call<Unit>(___call)
}
