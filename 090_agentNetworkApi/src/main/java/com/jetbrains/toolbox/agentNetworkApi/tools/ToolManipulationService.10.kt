package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.internal.RpcMethodClass
import kotlinx.serialization.Serializable

@Rpc
public interface ToolManipulationService {

  // RPC stub of the service; its nested classes carry the arguments of one call each,
  // for looking up tools, their versions and their builds.
  class `$rpcServiceStub` : ToolManipulationService {

    /**
     * Serializable lets the argument set travel over the RPC connection.
     */
    @Serializable
    class `getAvailableTool$rpcMethod`(
      val toolId: ApplicationType,
    ) : RpcMethodClass {
      override fun asArray(): Array<Any?> = arrayOf(toolId)
    }

    @Serializable
    class `getAvailableVersions$rpcMethod`(
      val toolId: ApplicationType,
    ) : RpcMethodClass {
      override fun asArray(): Array<Any?> = arrayOf(toolId)
    }

    /**
     * An object suffices here because this call takes no arguments, so it carries no state.
     */
    @Serializable
    object `getAvailableToolsList$rpcMethod` : RpcMethodClass {
      override fun asArray(): Array<Any?> = emptyArray()
    }

    @Serializable
    class `getAvailableToolBuild$rpcMethod`(
      val toolId: ApplicationType,
      val versionName: String,
      val buildNumber: BuildNumber,
    ) : RpcMethodClass {
      /**
       * The array order must match the parameter order of the call, since arguments are read back
       * by position.
       */
      override fun asArray(): Array<Any?> = arrayOf(toolId, versionName, buildNumber)
    }
  }
}
