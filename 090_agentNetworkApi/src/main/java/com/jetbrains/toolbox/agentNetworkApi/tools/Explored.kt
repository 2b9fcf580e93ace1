/*
 * Sends a tool id, not a channel id, to the remote service under the name explored, and suspends
 * until the call completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationService.`$rpcServiceStub`.explored(toolId: String) {
    return __rpc_client.call(
        RpcCall(
            ToolManipulationService.`$rpcServiceStub`,
            "explored",
            ToolManipulationService.`$rpcServiceStub`.`explored$rpcMethod`(toolId),
            __rpc_stub_id
        )

    )
}
