/*
 * Routes an RPC call to getAvailableTool, taking its tool id from slot zero of the argument array.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object GetAvailableToolInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.getAvailableTool(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId)
}
