/*
 * Declares the request payloads that a kotlinx.rpc client proxy sends for the canInstall,
 * canDowngrade and canUninstall calls, plus the descriptor that builds that proxy. The companion
 * descriptor creates proxies bound to a service id and an RpcClient, and looks up callables by
 * name in a map shared by all proxies. Each request class hands its arguments to the RPC layer as
 * an array in constructor order.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcServiceDescriptor
import kotlinx.rpc.internal.RpcDeferredField
import kotlinx.rpc.internal.RpcMethodClass
import kotlinx.serialization.Serializable

// Generated RPC service stub and the request classes it sends for the tool-related calls.
@Rpc
interface ToolManipulationService {

    /**
     * Holds the service id and client given by createInstance; both stay fixed for the life of the
     * proxy.
     */
    class `$rpcServiceStub`(private val serviceId: Long, private val client: RpcClient): ToolManipulationService {

        @Serializable
        class `canInstall$rpcMethod` private constructor(
            val toolId: ApplicationType,
            val stableVersionName: String,
            val latestBuildNumber: BuildNumber
        ): RpcMethodClass {
            /**
             * Positional order must match the constructor: tool id, then stable version name, then
             * latest build number.
             */
            override fun asArray(): Array<Any?> {
                return arrayOf(toolId, stableVersionName, latestBuildNumber)
            }
        }

        @Serializable
        class `canDowngrade$rpcMethod` private constructor(
            val channelId: RemoteChannelId
        ): RpcMethodClass {
            /**
             * Single-element array holding only the channel id, the same shape as the uninstall
             * request.
             */
            override fun asArray(): Array<Any?> {
                return arrayOf(channelId)
            }
        }

        @Serializable
        class `canUninstall$rpcMethod` private constructor(
            val channelId: RemoteChannelId
        ): RpcMethodClass {
            override fun asArray(): Array<Any?> {
                return arrayOf(channelId)
            }
        }

        companion object : RpcServiceDescriptor<ToolManipulationService> {
            private object Fields {
                /**
                 * Reading fqName or callableMap before they are assigned throws
                 * UninitializedPropertyAccessException.
                 */
                lateinit var fqName: String
                lateinit var callableMap: Map<String, RpcCallable<ToolManipulationService>>
            }

            /**
             * An unknown name gives null instead of throwing.
             */
            override fun getCallable(name: String): RpcCallable<ToolManipulationService>? = Fields.callableMap[name]
            /**
             * Each call builds a new proxy; nothing is cached here.
             */
            override fun createInstance(serviceId: Long, client: RpcClient): ToolManipulationService = `$rpcServiceStub`(serviceId, client)
            /**
             * Reports no deferred fields, whatever service instance is passed.
             */
            override fun getFields(service: ToolManipulationService): List<RpcDeferredField<*>> = emptyList()
            override val fqName get() = Fields.fqName
        }
    }
}
