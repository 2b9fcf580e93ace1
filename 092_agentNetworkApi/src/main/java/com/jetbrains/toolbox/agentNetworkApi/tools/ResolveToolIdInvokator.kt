/*
 * Routes an RPC call to resolveToolId, passing slot zero cast to a String.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object ResolveToolIdInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.resolveToolId(parameters[0] as String)
}
