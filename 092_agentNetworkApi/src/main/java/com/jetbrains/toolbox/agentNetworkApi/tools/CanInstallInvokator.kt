/*
 * Unpacks a positional RPC argument array and forwards it to canInstall, casting slots zero to two
 * to tool id, string and build number.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object CanInstallInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.canInstall(parameters[0] as com.jetbrains.toolbox.platform.tools.ToolId, parameters[1] as String, parameters[2] as com.jetbrains.toolbox.platform.build.number.BuildNumber)
}
