/*
 * Declares a kotlinx.rpc service whose stub nests one serializable argument class per call, and
 * each class flattens its constructor values into an array through asArray.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.internal.RpcMethodClass
import kotlinx.serialization.Serializable

@Rpc
interface ToolManipulationService {
  class `$rpcServiceStub` : ToolManipulationService {
    /**
     * Serializable arguments of the `revealed` call.
     */
    @Serializable
    class `revealed$rpcMethod`(val toolId: ApplicationType) : RpcMethodClass {
      /**
       * Yields a one-element array holding only the tool id.
       */
      override fun asArray(): Array<Any?> = arrayOf(
          toolId
      )
    }

    /**
     * Serializable arguments of the `skipUpdate` call.
     */
    @Serializable
    class `skipUpdate$rpcMethod`(val channelId: RemoteChannelId, val buildNumber: BuildNumber) : RpcMethodClass {
      /**
       * Elements follow constructor order, so index 0 is the channel id and index 1 is the build
       * number.
       */
      override fun asArray(): Array<Any?> = arrayOf(
          channelId,
          buildNumber
      )
    }

    /**
     * Serializable arguments of the `uninstall` call.
     */
    @Serializable
    class `uninstall$rpcMethod`(val channelId: RemoteChannelId) : RpcMethodClass {
      override fun asArray(): Array<Any?> = arrayOf(
          channelId
      )
    }
  }

}
