/*
 * Requests getInstalledTool for one remote channel and returns a StateFlow whose value is
 * nullable. Collectors must handle null as well as a ToolDescriptionDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

class ToolManipulationServiceRpcServiceStub13(
  private val stub: ToolManipulationService.`$rpcServiceStub`,
  private val channelId: RemoteChannelId
) {
  /**
   * Each invoke sends a new request, and the returned flow is whatever the client yields for this
   * call.
   */
  suspend operator fun invoke(): StateFlow<ToolDescriptionDto?> {
    val client = stub.__rpc_client
    val callName = "getInstalledTool"
    val methodInfo = ToolManipulationService.`$rpcServiceStub`.`getInstalledTool$rpcMethod`(channelId)
    val stubId = stub.__rpc_stub_id
    val call = RpcCall(ToolManipulationService.`$rpcServiceStub`.Companion, callName, methodInfo, stubId)
    return client.call(call)
  }
}
