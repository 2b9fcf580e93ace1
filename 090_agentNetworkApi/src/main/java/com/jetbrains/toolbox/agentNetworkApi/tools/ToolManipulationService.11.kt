/*
 * Defines an RPC service whose stub wraps each call's arguments in a serializable holder, and each
 * holder returns those arguments as an ordered array through asArray.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.internal.RpcMethodClass
import kotlinx.serialization.Serializable

@Rpc
public interface ToolManipulationService {

    // Request payloads the stub serializes for each service call.
    public class `$rpcServiceStub` : ToolManipulationService {

        @Serializable
        public class `getInstalledTool$rpcMethod`(val channelId: com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId) : RpcMethodClass {
            override fun asArray(): Array<Any?> = arrayOf(channelId)
        }

        @Serializable
        public class `getOrderedInstalledTools$rpcMethod`(val toolId: com.jetbrains.toolbox.feed.ApplicationType?) : RpcMethodClass {
            override fun asArray(): Array<Any?> = arrayOf(toolId)
        }

        @Serializable
        public object `getToolFreshness$rpcMethod` : RpcMethodClass {
            override fun asArray(): Array<Any?> = arrayOf()
        }

        @Serializable
        public class `getToolInfo$rpcMethod`(val channelId: com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId) : RpcMethodClass {
            override fun asArray(): Array<Any?> = arrayOf(channelId)
        }
    }
}
