/*
 * Routes an RPC call to getLatestAvailableVersions, casting slot zero to a tool id and returning
 * the result as is.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object GetLatestAvailableVersionsInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.getLatestAvailableVersions(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId)
}
