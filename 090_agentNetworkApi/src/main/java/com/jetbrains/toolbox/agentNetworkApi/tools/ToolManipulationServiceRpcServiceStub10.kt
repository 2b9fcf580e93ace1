/*
 * Requests getAvailableTool for one tool id through the stub's client and returns a StateFlow of
 * AvailableToolDescriptionDto. The flow is built anew on each invoke from the same held arguments.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

class ToolManipulationServiceRpcServiceStub10(
  private val stub: ToolManipulationService.`$rpcServiceStub`,
  private val toolId: String
) {
  suspend operator fun invoke(): StateFlow<AvailableToolDescriptionDto> {
    val client = stub.__rpc_client
    val callName = "getAvailableTool"
    val methodInfo = ToolManipulationService.`$rpcServiceStub`.`getAvailableTool$rpcMethod`(toolId)
    val stubId = stub.__rpc_stub_id
    val call = RpcCall(ToolManipulationService.`$rpcServiceStub`.Companion, callName, methodInfo, stubId)
    // client.call is generic, so the declared return type fixes the type the reply is read as.
    return client.call(call)
  }
}
