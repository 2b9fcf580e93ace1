/*
 * Calls getOrderedInstalledTools for a tool id and returns a StateFlow of pairs of channel id and
 * ToolDescriptionDto. Each description arrives with the channel it belongs to.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

class ToolManipulationServiceRpcServiceStub14(
  private val stub: ToolManipulationService.`$rpcServiceStub`,
  private val toolId: String
) {
  /**
   * The list order is whatever the remote side sends, because this method neither sorts nor
   * filters it.
   */
  suspend operator fun invoke(): StateFlow<List<Pair<RemoteChannelId, ToolDescriptionDto>>> {
    val client = stub.__rpc_client
    val callName = "getOrderedInstalledTools"
    val methodInfo = ToolManipulationService.`$rpcServiceStub`.`getOrderedInstalledTools$rpcMethod`(toolId)
    val stubId = stub.__rpc_stub_id
    val call = RpcCall(ToolManipulationService.`$rpcServiceStub`.Companion, callName, methodInfo, stubId)
    return client.call(call)
  }
}
