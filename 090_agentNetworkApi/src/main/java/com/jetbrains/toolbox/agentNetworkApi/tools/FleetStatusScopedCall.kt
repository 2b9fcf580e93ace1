/*
 * Asks the remote tool launcher for Fleet status through the stub's RPC client and returns a flow
 * of maps from each remote channel to its status.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FleetStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcCall

suspend fun ToolLauncherService.RpcServiceStub.fleetStatusScopedCall(): Flow<Map<RemoteChannelId, FleetStatusDto>> {
  // The status method object takes no arguments, and the type argument sets the result type this
  // call returns.
  val result = rpcClient.call<Flow<Map<RemoteChannelId, FleetStatusDto>>>(RpcCall(
      ToolLauncherService.RpcServiceStub.Companion,
      "fleetStatus",
      ToolLauncherService.RpcServiceStub.FleetStatusRpcMethod,
      rpcStubId
  ))
  return result
}
