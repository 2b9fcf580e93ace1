/*
 * Sends the getAutoUpdates remote call through a ToolManipulationService stub and returns its Flow
 * of AutoUpdateDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AutoUpdateDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcCall

class GetAutoUpdatesScopedClientCall(
    private val stub: ToolManipulationService.`$rpcServiceStub`
) {
    /**
     * Each call builds a new RpcCall from the stub's companion descriptor, the method name, the
     * method entry and the stub's id.
     */
    suspend fun invoke(): Flow<AutoUpdateDto> =
        stub.__rpc_client.call(
            RpcCall(
                ToolManipulationService.`$rpcServiceStub`.Companion,
                "getAutoUpdates",
                ToolManipulationService.`$rpcServiceStub`.`getAutoUpdates$rpcMethod`,
                stub.__rpc_stub_id
            )
        )
}
