/*
 * Routes an RPC call to getInstallationPath, casting slot zero to a RemoteChannelId rather than a
 * tool id.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

object GetInstallationPathInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.getInstallationPath(parameters[0] as com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId)
}
