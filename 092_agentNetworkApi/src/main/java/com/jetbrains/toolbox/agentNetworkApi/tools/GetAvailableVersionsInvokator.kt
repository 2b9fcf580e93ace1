/*
 * Routes an RPC call to getAvailableVersions with slot zero cast to a tool id, returning the
 * service's result unchanged.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object GetAvailableVersionsInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.getAvailableVersions(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId)
}
