/*
 * Sends the getToolFreshness remote call through a ToolManipulationService stub, yielding a
 * StateFlow of a map from ApplicationType to FreshnessPeriodDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

class GetToolFreshnessScopedClientCall(
    private val stub: ToolManipulationService.`$rpcServiceStub`
) {
    /**
     * Reading value gives the latest whole map, and collecting the flow also sees later
     * replacements of that map.
     */
    suspend fun invoke(): StateFlow<Map<ApplicationType, FreshnessPeriodDto>> =
        stub.__rpc_client.call(
            RpcCall(
                ToolManipulationService.`$rpcServiceStub`.Companion,
                "getToolFreshness",
                ToolManipulationService.`$rpcServiceStub`.`getToolFreshness$rpcMethod`,
                stub.__rpc_stub_id
            )
        )
}
