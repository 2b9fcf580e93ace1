/*
 * Has the same call shape and result type as canUpdate but sends the method name
 * canUpdateToSkipped, so the reply is a PreInstallCheckResultDto for one channel id.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationService.`$rpcServiceStub`.canUpdateToSkipped(channelId: String): PreInstallCheckResultDto {
    return __rpc_client.call(
        RpcCall(
            ToolManipulationService.`$rpcServiceStub`,
            "canUpdateToSkipped",
            ToolManipulationService.`$rpcServiceStub`.`canUpdateToSkipped$rpcMethod`(channelId),
            __rpc_stub_id
        )

    )
}
