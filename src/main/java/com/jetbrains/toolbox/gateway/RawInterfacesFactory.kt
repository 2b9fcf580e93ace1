package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the [RawInterfaces] of one new connection to an environment's agent.
 */
interface RawInterfacesFactory {
    fun createRawInterfaces(
        devEnvironment: DevEnvironment,
        toolboxConnection: ToolboxKrpcClient,
        hostTunnelConnector: HostTunnelConnector,
        environmentScope: CoroutineScope,
    ): RawInterfaces
}
