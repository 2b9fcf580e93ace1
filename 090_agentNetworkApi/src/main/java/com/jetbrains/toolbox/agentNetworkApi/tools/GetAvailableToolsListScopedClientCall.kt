/*
 * Sends the getAvailableToolsList remote call through a ToolManipulationService stub. The answer
 * is a StateFlow, so callers can read the current AvailableToolsListDto and also watch later
 * changes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

class GetAvailableToolsListScopedClientCall(
    private val stub: ToolManipulationService.`$rpcServiceStub`
) {
    suspend fun invoke(): StateFlow<AvailableToolsListDto> =
        stub.__rpc_client.call(
            RpcCall(
                ToolManipulationService.`$rpcServiceStub`.Companion,
                "getAvailableToolsList",
                ToolManipulationService.`$rpcServiceStub`.`getAvailableToolsList$rpcMethod`,
                stub.__rpc_stub_id
            )
        )
}
