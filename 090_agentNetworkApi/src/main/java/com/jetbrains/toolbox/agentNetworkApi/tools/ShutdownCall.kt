/*
 * Asks the remote launcher to shut down the given channel and suspends until the call finishes.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.RpcCall

suspend fun ToolLauncherService.RpcServiceStub.shutdownCall(channelId: RemoteChannelId): Unit {
  // The result is Unit, so a completed call carries no data back.
  val result = rpcClient.call<Unit>(RpcCall(
      ToolLauncherService.RpcServiceStub.Companion,
      "shutdown",
      ToolLauncherService.RpcServiceStub.ShutdownRpcMethod(channelId),
      rpcStubId
  ))
  return result
}
