/*
 * Asks the remote service whether one channel can be updated, and suspends until the RPC client
 * returns a PreInstallCheckResultDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationService.`$rpcServiceStub`.canUpdate(channelId: String): PreInstallCheckResultDto {
    // Puts the service descriptor, method name, wrapped arguments and stub id into one call.
    return __rpc_client.call(
        RpcCall(
            ToolManipulationService.`$rpcServiceStub`,
            "canUpdate",
            ToolManipulationService.`$rpcServiceStub`.`canUpdate$rpcMethod`(channelId),
            __rpc_stub_id
        )

    )
}
