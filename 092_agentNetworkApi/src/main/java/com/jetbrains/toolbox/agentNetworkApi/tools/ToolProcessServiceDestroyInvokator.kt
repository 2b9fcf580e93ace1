/*
 * Invokes ToolProcessService.destroy for a generic RPC call by casting the positional argument
 * array to the method's typed parameters.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.platform.os.process.model.Pid
import kotlin.time.Duration
import kotlinx.rpc.descriptor.RpcInvokator

internal object ToolProcessServiceDestroyInvokator : RpcInvokator.Method<ToolProcessService> {
  /**
   * The array must follow destroy's parameter order (pids, forced, timeout); the Boolean result is
   * returned untyped.
   */
  override suspend fun call(service: ToolProcessService, parameters: Array<Any?>): Any? = service.destroy(parameters[0] as List<Pid>, 
      parameters[1] as Boolean, parameters[2] as Duration)
}
