/*
 * Requests a downgrade of one channel by id over RPC and suspends until the call completes; the
 * call yields Unit, not a result object.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationService.`$rpcServiceStub`.downgrade(channelId: String) {
    return __rpc_client.call(
        RpcCall(
            ToolManipulationService.`$rpcServiceStub`,
            "downgrade",
            ToolManipulationService.`$rpcServiceStub`.`downgrade$rpcMethod`(channelId),
            __rpc_stub_id
        )

    )
}
