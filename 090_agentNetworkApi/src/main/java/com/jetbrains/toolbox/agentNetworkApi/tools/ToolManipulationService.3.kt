/*
 * Defines the RPC contract through which frontends read tool state, plus a client stub that
 * implements it over an RpcClient. Each stub method enters a scope built from the stub by
 * createServiceScope and hands the stub, with any argument, to a matching scoped helper. Five of
 * the six methods return flows, and getToolInfo returns one nullable pair.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AutoUpdateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.feed.ApplicationType
import kotlin.Pair
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.internal.createServiceScope

/**
 * Service responsible for providing information about tool state to the frontends.
 * */
@Rpc
interface ToolManipulationService {

    // Client-side stub: each call runs in a fresh service scope and is forwarded to the remote service.
    public class `$rpcServiceStub`(
        internal val __rpc_stub_id: Long,
        internal val __rpc_client: RpcClient,
    ) : ToolManipulationService {

        /**
         * Fetched once at construction from the client for this stub's id, so the id and client
         * must come from the same connection.
         */
        override val coroutineContext: CoroutineContext = __rpc_client.provideStubContext(__rpc_stub_id)

        override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsListDto> =
            withContext(createServiceScope(this)) { scopedGetAvailableToolsList(this@`$rpcServiceStub`) }

        /**
         * A null toolId is passed to the helper unchanged.
         */
        override suspend fun getOrderedInstalledTools(toolId: String?): StateFlow<List<Pair<RemoteChannelId, ToolDescriptionDto>>> =
            withContext(createServiceScope(this)) { scopedGetOrderedInstalledTools(this@`$rpcServiceStub`, toolId) }

        /**
         * The flow's element type is nullable, so collectors must handle null values.
         */
        override suspend fun getInstalledTool(channelId: RemoteChannelId): StateFlow<ToolDescriptionDto?> =
            withContext(createServiceScope(this)) { scopedGetInstalledTool(this@`$rpcServiceStub`, channelId) }

        /**
         * Unlike the other methods, this one gives a single suspended result, which may be null,
         * and no flow.
         */
        override suspend fun getToolInfo(channelId: RemoteChannelId): Pair<ApplicationType, BuildNumber>? =
            withContext(createServiceScope(this)) { scopedGetToolInfo(this@`$rpcServiceStub`, channelId) }

        /**
         * A plain Flow with no current value to read, unlike the StateFlow results.
         */
        override suspend fun getAutoUpdates(): Flow<AutoUpdateDto> =
            withContext(createServiceScope(this)) { scopedGetAutoUpdates(this@`$rpcServiceStub`) }

        /**
         * The current value maps each ApplicationType to its freshness period.
         */
        override suspend fun getToolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriodDto>> =
            withContext(createServiceScope(this)) { scopedGetToolFreshness(this@`$rpcServiceStub`) }
    }

}
