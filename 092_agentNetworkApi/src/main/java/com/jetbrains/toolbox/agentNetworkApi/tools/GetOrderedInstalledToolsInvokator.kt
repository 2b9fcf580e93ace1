/*
 * Routes an RPC call to getOrderedInstalledTools, passing slot zero as a nullable tool id;
 * mistyped values become null.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object GetOrderedInstalledToolsInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.getOrderedInstalledTools(parameters[0] as? com.jetbrains.toolbox.platform.tools.ToolId)
}
