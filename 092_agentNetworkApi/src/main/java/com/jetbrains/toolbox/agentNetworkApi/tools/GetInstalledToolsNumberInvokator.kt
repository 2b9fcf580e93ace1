/*
 * Routes an RPC call to getInstalledToolsNumber; through as?, a null or non-tool-id value in slot
 * zero reaches the service as null.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object GetInstalledToolsNumberInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.getInstalledToolsNumber(parameters[0] as? com.jetbrains.toolbox.platform.tools.ToolId)
}
