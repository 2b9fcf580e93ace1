/*
 * Routes an RPC call to install with four cast slots (tool id, string, build number, Boolean); the
 * block body discards any return value, so the call yields Unit.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object InstallInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) {
    service.install(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId, parameters[1] as String, parameters[2] as com.jetbrains.toolbox.platform.build.number.BuildNumber, parameters[3] as Boolean)
  }
}
