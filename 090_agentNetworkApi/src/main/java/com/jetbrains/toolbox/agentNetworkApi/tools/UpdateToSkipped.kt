/*
 * Sends updateToSkipped for one channel id through the stub's RPC client and suspends until the
 * call completes, returning Unit.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationService.`$rpcServiceStub`.updateToSkipped(channelId: String) {
    return __rpc_client.call(
        RpcCall(
            ToolManipulationService.`$rpcServiceStub`,
            "updateToSkipped",
            ToolManipulationService.`$rpcServiceStub`.`updateToSkipped$rpcMethod`(channelId),
            __rpc_stub_id
        )

    )
}
