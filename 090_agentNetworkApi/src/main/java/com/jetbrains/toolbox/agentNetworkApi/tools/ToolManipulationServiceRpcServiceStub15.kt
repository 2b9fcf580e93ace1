/*
 * Asks getToolInfo for one channel and returns its ApplicationType and BuildNumber as a pair, or
 * null. The reply is passed on straight from the client without any checking or conversion.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.RpcCall

class ToolManipulationServiceRpcServiceStub15(
  private val stub: ToolManipulationService.`$rpcServiceStub`,
  private val channelId: RemoteChannelId
) {
  /**
   * Unlike the flow-returning calls, this one returns a plain value, so callers get one snapshot
   * per invoke.
   */
  suspend operator fun invoke(): Pair<ApplicationType, BuildNumber>? {
    val client = stub.__rpc_client
    val callName = "getToolInfo"
    val methodInfo = ToolManipulationService.`$rpcServiceStub`.`getToolInfo$rpcMethod`(channelId)
    val stubId = stub.__rpc_stub_id
    val call = RpcCall(ToolManipulationService.`$rpcServiceStub`.Companion, callName, methodInfo, stubId)
    return client.call(call)
  }
}
