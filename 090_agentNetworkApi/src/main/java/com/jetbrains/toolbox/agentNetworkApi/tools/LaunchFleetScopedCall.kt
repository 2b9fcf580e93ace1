/*
 * Sends one launch request for a tool and project to the remote launcher and suspends until its
 * FleetLaunchResult arrives.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.RpcCall

suspend fun ToolLauncherService.RpcServiceStub.launchFleetScopedCall(request: ToolAndProjectInfo):
    FleetLaunchResult {
  val result = rpcClient.call<FleetLaunchResult>(RpcCall(
      ToolLauncherService.RpcServiceStub.Companion,
      "launchFleet",
      ToolLauncherService.RpcServiceStub.LaunchFleetRpcMethod(request),
      rpcStubId
  ))
  return result
}
