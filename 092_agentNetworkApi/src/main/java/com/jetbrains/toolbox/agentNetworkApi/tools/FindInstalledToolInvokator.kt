/*
 * Dispatches an RPC call to findInstalledTool, casting slots zero, one and two to tool id, string
 * and build number, in that order.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object FindInstalledToolInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.findInstalledTool(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId, parameters[1] as String, parameters[2] as com.jetbrains.toolbox.platform.build.number.BuildNumber)
}
