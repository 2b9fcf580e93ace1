/*
 * Creates clients that reach an IDE over a Unix domain socket, and all of them share one
 * two-thread Netty event loop group owned by the provider. Before each request or websocket open,
 * a client waits up to ten seconds for the discovery service to list a connection with the same
 * ID. If none appears, it throws StationServiceException. Otherwise the call is passed to the base
 * client.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.StationServiceException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.IdeConnection
import com.intellij.station.comms.services.StationServicesClientProvider
import com.intellij.station.comms.services.StationServicesClientToIde
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import java.net.UnixDomainSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class ToolboxStationServicesClientProvider(
    private val discoveryService: DiscoveryService,
): StationServicesClientProvider {
    /**
     * Every client this provider returns shares this group, so the clients share its two threads
     * instead of each starting its own.
     */
    private val group: EventLoopGroup =
        NioEventLoopGroup(2, NettyThreadFactory("Netty Station Client", AtomicInteger()))

    override fun clientFor(connection: IdeConnection): StationServicesClientToIde = object : StationServicesClientBase(
        serverSocketPath = UnixDomainSocketAddress.of(connection.stationCommunicationAddress),
        eventLoopGroup = group
    ), StationServicesClientToIde {
        override val extraHeaders: Map<String, String> = emptyMap()
        override val ideConnection: IdeConnection = connection

        private suspend fun ensureConnectionExists() {
            // withTimeoutOrNull gives null once 10,000 ms pass with no match, and first() keeps
            // waiting across emissions, so a connection that reappears inside that window still
            // counts.
            val foundConnection = withTimeoutOrNull(10_000L) {
                // Each emitted list becomes its matching connection or null, and filterNotNull
                // drops the nulls.
                discoveryService.connectionsFlow.map { connections ->
                    connections.firstOrNull { existingConnection ->
                        existingConnection.connectionId == connection.connectionId
                    }
                }.filterNotNull().first()
            }

            if (foundConnection == null) {
                throw StationServiceException("IDE connection for ID ${connection.connectionId}/${connection.productCode}-${connection.toolVersion} is gone")
            }
        }

        override suspend fun <Request : Any, Response : Any> request(
            metaInfo: ServiceMetaInfo<Request, Response>,
            request: Request
        ): Response {
            // The check runs on every call, so a request to an IDE that is gone can wait ten
            // seconds before failing.
            ensureConnectionExists()
            return super.request(metaInfo, request)
        }

        override suspend fun <Request : Any, Response : Any> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request> {
            // The same liveness check as in request runs before the socket opens.
            ensureConnectionExists()
            return super.websocket(metaInfo)
        }
    }
}
