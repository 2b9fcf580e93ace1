/*
 * Fetches getAvailableVersions for one tool id through the stub's client and returns the result as
 * a StateFlow of AvailableVersions.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

class ToolManipulationServiceRpcServiceStub12(
  private val stub: ToolManipulationService.`$rpcServiceStub`,
  private val toolId: String
) {
  suspend operator fun invoke(): StateFlow<AvailableVersions> {
    val client = stub.__rpc_client
    val callName = "getAvailableVersions"
    val methodInfo = ToolManipulationService.`$rpcServiceStub`.`getAvailableVersions$rpcMethod`(toolId)
    val stubId = stub.__rpc_stub_id
    // The call carries the stub's own id next to the Companion descriptor, the call name and the
    // method info.
    val call = RpcCall(ToolManipulationService.`$rpcServiceStub`.Companion, callName, methodInfo, stubId)
    return client.call(call)
  }
}
