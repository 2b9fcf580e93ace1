package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.platform.os.process.model.Pid
import kotlin.reflect.typeOf
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcCall
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcCallableDefault
import kotlinx.rpc.descriptor.RpcInvokator
import kotlinx.rpc.descriptor.RpcParameterDefault
import kotlinx.rpc.descriptor.RpcServiceDescriptor
import kotlinx.rpc.descriptor.RpcTypeDefault

/**
 * The three Flow methods are sent as server-streaming calls and the two suspend methods as single
 * calls. The final flag of each callableMap entry records which kind of call a method is.
 */
@Rpc
interface ToolProcessService {
  fun getProcesses(): Flow<Set<ToolProcessIdDto>>

  fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>>

  fun getState(toolProcessIdDto: ToolProcessIdDto): Flow<ToolProcessStateDto>

  suspend fun shutdown(toolProcessIdDto: ToolProcessIdDto,
                       forced: Boolean)

  suspend fun destroy(pids: List<Pid>,
                      forced: Boolean,
                      timeout: Duration): Boolean

  // The kotlinx.rpc runtime locates this stub and its companion descriptor by name.
  class `$rpcServiceStub`(
    private val __rpc_stub_id: Long,
    private val __rpc_client: RpcClient,
  ) : ToolProcessService {
    override fun getProcesses(): Flow<Set<ToolProcessIdDto>> =
        __rpc_client.callServerStreaming(RpcCall(Companion, "getProcesses", arrayOf(), __rpc_stub_id))

    /**
     * The argument array must match the parameter names and order recorded for
     * "getProcessesByChannelId" in callableMap.
     */
    override fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>> =
        __rpc_client.callServerStreaming(RpcCall(Companion, "getProcessesByChannelId",
        arrayOf<Any?>(channelId), __rpc_stub_id))

    override fun getState(toolProcessIdDto: ToolProcessIdDto): Flow<ToolProcessStateDto> =
        __rpc_client.callServerStreaming(RpcCall(Companion, "getState", arrayOf<Any?>(toolProcessIdDto),
        __rpc_stub_id))

    override suspend fun shutdown(toolProcessIdDto: ToolProcessIdDto, forced: Boolean) {
      __rpc_client.call<Unit>(RpcCall(Companion, "shutdown", arrayOf<Any?>(toolProcessIdDto, forced),
          __rpc_stub_id))
    }

    /**
     * Arguments go in the order pids, forced, timeout, the indexes
     * ToolProcessServiceDestroyInvokator reads them back by.
     */
    override suspend fun destroy(
      pids: List<Pid>,
      forced: Boolean,
      timeout: Duration,
    ): Boolean = __rpc_client.call(RpcCall(Companion, "destroy", arrayOf<Any?>(pids, forced, timeout),
        __rpc_stub_id))

    companion object : RpcServiceDescriptor<ToolProcessService> {
      // Must equal the interface's fully qualified name, so moving or renaming the interface
      // requires updating this string.
      override val fqName: String = "com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService"

      private val getProcessesInvokator: RpcInvokator.Method<ToolProcessService> =
          ToolProcessServiceGetProcessesInvokator

      private val getProcessesByChannelIdInvokator: RpcInvokator.Method<ToolProcessService> =
          ToolProcessServiceGetProcessesByChannelIdInvokator

      private val getStateInvokator: RpcInvokator.Method<ToolProcessService> =
          ToolProcessServiceGetStateInvokator

      private val shutdownInvokator: RpcInvokator.Method<ToolProcessService> =
          ToolProcessServiceShutdownInvokator

      private val destroyInvokator: RpcInvokator.Method<ToolProcessService> =
          ToolProcessServiceDestroyInvokator

      // Keys must match the method names passed in each RpcCall. For the Flow methods the recorded
      // return type is the element type rather than Flow, and the final flag is true. Keep that
      // flag in step with the stub's choice of callServerStreaming or call.
      private val callableMap: Map<String, RpcCallable<ToolProcessService>> = mapOf(
        "getProcesses" to RpcCallableDefault(
          "getProcesses",
          RpcTypeDefault(typeOf<Set<ToolProcessIdDto>>(), emptyList()), getProcessesInvokator, emptyArray(), true),
        "getProcessesByChannelId" to RpcCallableDefault(
          "getProcessesByChannelId",
          RpcTypeDefault(typeOf<Set<ToolProcessIdDto>>(), emptyList()), getProcessesByChannelIdInvokator, arrayOf(
            RpcParameterDefault(
              "channelId",
              RpcTypeDefault(typeOf<RemoteChannelId>(), emptyList()), false, emptyList())), true),
        "getState" to RpcCallableDefault(
          "getState",
          RpcTypeDefault(typeOf<ToolProcessStateDto>(), emptyList()), getStateInvokator, arrayOf(
            RpcParameterDefault(
              "toolProcessIdDto",
              RpcTypeDefault(typeOf<ToolProcessIdDto>(), emptyList()), false, emptyList())), true),
        "shutdown" to RpcCallableDefault(
          "shutdown",
          RpcTypeDefault(typeOf<kotlin.Unit>(), emptyList()), shutdownInvokator, arrayOf(
            RpcParameterDefault(
              "toolProcessIdDto",
              RpcTypeDefault(typeOf<ToolProcessIdDto>(), emptyList()), false, emptyList()),
              RpcParameterDefault("forced",
            RpcTypeDefault(typeOf<Boolean>(), emptyList()), false, emptyList())),
          false),
        "destroy" to RpcCallableDefault(
          "destroy",
          RpcTypeDefault(typeOf<Boolean>(), emptyList()), destroyInvokator, arrayOf(
            RpcParameterDefault(
              "pids",
              RpcTypeDefault(typeOf<List<Pid>>(), emptyList()), false, emptyList()), RpcParameterDefault(
            "forced",
            RpcTypeDefault(typeOf<Boolean>(), emptyList()), false, emptyList()), RpcParameterDefault(
            "timeout",
            RpcTypeDefault(typeOf<Duration>(), emptyList()), false, emptyList())), false))

      // Returns null for a name absent from callableMap, such as a misspelled RpcCall name.
      override fun getCallable(name: String): RpcCallable<ToolProcessService>? = callableMap[name]

      // Every call made through the returned stub carries serviceId as its stub id.
      override fun createInstance(serviceId: Long, client: RpcClient): ToolProcessService =
          `$rpcServiceStub`(serviceId, client)
    }
  }
}
