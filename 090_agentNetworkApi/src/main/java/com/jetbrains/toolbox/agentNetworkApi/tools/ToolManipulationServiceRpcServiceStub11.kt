/*
 * Asks the remote service for one build of a tool, named by tool id, version name and build
 * number, and returns it as a StateFlow of AvailableToolBuildDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

class ToolManipulationServiceRpcServiceStub11(
  private val stub: ToolManipulationService.`$rpcServiceStub`,
  private val toolId: String,
  private val versionName: String,
  private val buildNumber: String
) {
  suspend operator fun invoke(): StateFlow<AvailableToolBuildDto> {
    val client = stub.__rpc_client
    val callName = "getAvailableToolBuild"
    // The arguments go to the method info in the same order as the constructor holds them, and
    // swapping two of these strings would still compile.
    val methodInfo = ToolManipulationService.`$rpcServiceStub`.`getAvailableToolBuild$rpcMethod`(toolId, versionName, buildNumber)
    val stubId = stub.__rpc_stub_id
    val call = RpcCall(ToolManipulationService.`$rpcServiceStub`.Companion, callName, methodInfo, stubId)
    return client.call(call)
  }
}
