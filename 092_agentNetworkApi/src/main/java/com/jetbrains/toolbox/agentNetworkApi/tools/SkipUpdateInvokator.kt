/*
 * Routes an RPC call to skipUpdate, casting slot zero to the imported RemoteChannelId and slot one
 * to a build number; order matters.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

object SkipUpdateInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.skipUpdate(parameters[0] as RemoteChannelId, parameters[1] as com.jetbrains.toolbox.platform.build.number.BuildNumber)
}
