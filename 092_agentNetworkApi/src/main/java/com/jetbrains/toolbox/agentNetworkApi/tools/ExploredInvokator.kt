/*
 * Dispatches an RPC call to explored, casting slot zero to a tool id, which throws
 * ClassCastException on a wrong type.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object ExploredInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.explored(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId)
}
