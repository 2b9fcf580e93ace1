/*
 * Routes a positional RPC call to getAvailableToolBuild; the arguments must arrive as tool id,
 * string, build number, or the casts throw.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object GetAvailableToolBuildInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.getAvailableToolBuild(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId, parameters[1] as String, parameters[2] as com.jetbrains.toolbox.platform.build.number.BuildNumber)
}
