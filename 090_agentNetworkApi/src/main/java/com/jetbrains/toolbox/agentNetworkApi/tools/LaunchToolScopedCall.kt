/*
 * Sends a tool launch request over kotlinx.rpc and suspends until the backend returns its launch
 * result.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolLauncherService.`$rpcServiceStub`.launch(request: ToolAndProjectInfo): BackendLaunchResultDto {
    // The remote method is picked by callableName "launchTool", not by this function's name
    // launch.
    val call = RpcCall(
        descriptor = ToolLauncherService.`$rpcServiceStub`.Companion,
        callableName = "launchTool",
        serviceId = __rpc_stub_id,
        data = ToolLauncherService.`$rpcServiceStub`.`launchTool$rpcMethod`(request)
    )

    return __rpc_client.call<BackendLaunchResultDto>(call)
}
