/*
 * Routes an RPC call to revealed, casting slot zero to a tool id before the suspending call.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object RevealedInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.revealed(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId)
}
