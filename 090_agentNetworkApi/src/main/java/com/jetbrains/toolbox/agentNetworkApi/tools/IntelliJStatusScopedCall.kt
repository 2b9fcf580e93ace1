/*
 * Asks the remote tool launcher for IntelliJ status through the stub's RPC client and returns a
 * flow of maps from each remote channel to its status.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusJsonDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcCall

suspend fun ToolLauncherService.RpcServiceStub.intelliJStatusScopedCall(): Flow<Map<RemoteChannelId, IntelliJStatusJsonDto>> {
  // The name string and method object describe the call, and rpcStubId ties it to this stub.
  val result = rpcClient.call<Flow<Map<RemoteChannelId, IntelliJStatusJsonDto>>>(RpcCall(
      ToolLauncherService.RpcServiceStub.Companion,
      "intelliJStatus",
      ToolLauncherService.RpcServiceStub.IntelliJStatusRpcMethod,
      rpcStubId
  ))
  return result
}
