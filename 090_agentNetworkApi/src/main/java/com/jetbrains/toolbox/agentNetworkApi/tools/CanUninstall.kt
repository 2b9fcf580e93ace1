/*
 * Sends a canUninstall request for one channel id through the stub's RPC client and suspends until
 * the UninstallResultDto reply arrives.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationService.`$rpcServiceStub`.canUninstall(channelId: String): UninstallResultDto {
    // The method name string and the argument holder built for it must stay paired.
    return __rpc_client.call(
        RpcCall(
            ToolManipulationService.`$rpcServiceStub`,
            "canUninstall",
            ToolManipulationService.`$rpcServiceStub`.`canUninstall$rpcMethod`(channelId),
            __rpc_stub_id
        )

    )
}
