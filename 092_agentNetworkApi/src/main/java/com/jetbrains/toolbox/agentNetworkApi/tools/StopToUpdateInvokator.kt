/*
 * Routes an RPC call to stopToUpdate with slot zero as a RemoteChannelId and slot one as a Boolean
 * flag, returning the service's result.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

object StopToUpdateInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) =
    service.stopToUpdate(parameters[0] as RemoteChannelId, parameters[1] as Boolean)
}
