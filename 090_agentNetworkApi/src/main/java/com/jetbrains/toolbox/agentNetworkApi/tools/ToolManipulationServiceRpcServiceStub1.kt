/*
 * Sends the canDowngrade remote call for one channel and returns the PreInstallCheckResultDto
 * reply. Each invoke builds a fresh RpcCall from the held stub and channel id, so calling it again
 * repeats the request.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.RpcCall

class ToolManipulationServiceRpcServiceStub1(
  private val stub: ToolManipulationService.`$rpcServiceStub`,
  private val channelId: RemoteChannelId
) {
  suspend operator fun invoke(): PreInstallCheckResultDto {
    val client = stub.__rpc_client
    val callName = "canDowngrade"
    val methodInfo = ToolManipulationService.`$rpcServiceStub`.`canDowngrade$rpcMethod`(channelId)
    val stubId = stub.__rpc_stub_id
    // The name string and the canDowngrade method info are set separately, so keep both naming the
    // same method when editing.
    val call = RpcCall(ToolManipulationService.`$rpcServiceStub`.Companion, callName, methodInfo, stubId)
    return client.call(call)
  }
}
