/*
 * Routes an RPC call to getLatestOrderedInstalledTools; as? turns a null or mistyped tool id in
 * slot zero into null instead of throwing.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object GetLatestOrderedInstalledToolsInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.getLatestOrderedInstalledTools(parameters[0] as? com.jetbrains.toolbox.platform.tools.ToolId)
}
