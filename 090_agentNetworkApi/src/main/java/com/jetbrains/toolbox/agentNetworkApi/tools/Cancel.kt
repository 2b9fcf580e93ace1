/*
 * Sends a cancel request for one channel id and suspends until the remote call finishes; no value
 * comes back.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationService.`$rpcServiceStub`.cancel(channelId: String) {
    return __rpc_client.call(
        RpcCall(
            ToolManipulationService.`$rpcServiceStub`,
            "cancel",
            ToolManipulationService.`$rpcServiceStub`.`cancel$rpcMethod`(channelId),
            __rpc_stub_id
        )

    )
}
