/*
 * Sends the updateAll remote call through a ToolManipulationService stub, suspending until it
 * completes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

class UpdateAllScopedClientCall(
    private val stub: ToolManipulationService.`$rpcServiceStub`
) {
    suspend fun invoke() {
        // The explicit Unit type argument is needed because this block body gives no expected type
        // to infer it from.
        stub.__rpc_client.call<Unit>(
            RpcCall(
                ToolManipulationService.`$rpcServiceStub`.Companion,
                "updateAll",
                ToolManipulationService.`$rpcServiceStub`.`updateAll$rpcMethod`,
                stub.__rpc_stub_id
            )
        )
    }
}
