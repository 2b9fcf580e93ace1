/*
 * Sends a canInstall request over the stub's RPC client and suspends until a
 * PreInstallCheckResultDto comes back.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationServiceStub.canInstall(
    toolId: String,
    stableVersionName: String,
    latestBuildNumber: String,
): PreInstallCheckResultDto {
    val ___client = __rpc_client
    // The three arguments travel by name inside the rpcMethod value, and the call is tagged with
    // this stub's id as clientId.
    val ___call = RpcCall(
        serviceType = RpcServiceStub.Companion,
        callableName = "canInstall",
        rpcMethod = RpcServiceStub.canInstallRpcMethod(
            toolId = toolId,
            stableVersionName = stableVersionName,
            latestBuildNumber = latestBuildNumber,
        ),
        clientId = __rpc_stub_id,
    )
    return ___client.call(___call)
}
