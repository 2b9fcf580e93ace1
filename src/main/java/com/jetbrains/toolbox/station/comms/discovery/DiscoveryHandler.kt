/*
 * Serves the discovery websocket, one coroutine per connected client on that client's scope. The
 * first IdeHello registers the IDE with the discovery service, and later IdeStatus messages are
 * forwarded against that registration. When the incoming stream ends, the registration, if one was
 * made, is reported as disconnected.
 */
package com.jetbrains.toolbox.station.comms.discovery

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class DiscoveryHandler(
    private val discoveryService: DefaultDiscoveryService,
    private val lifecycleTracker: AppLifecycleTracker
) : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
    override val metaInfo: ServiceMetaInfo<DiscoveryMessage, DiscoveryMessage> = DiscoveryMetaInfo

    override fun connected(
        clientScope: CoroutineScope,
        client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>,
        context: HttpContext
    ) {
        clientScope.launch {
            // Per-connection state, null until the first IdeHello; it decides whether later
            // messages are accepted.
            var seenIdeConnection: IdeConnection? = null
            try {
                client.incomingMessages.consumeEach {
                    when (it) {
                        is IdeHello -> {
                            // A repeated hello is ignored so one socket registers only once; the
                            // labelled return skips just this message.
                            if (seenIdeConnection != null) {
                                Logger.info("IDE sent a duplicate IdeHello")
                                return@consumeEach
                            }
                            // Runs as a separate child coroutine, so the lifecycle tracker call
                            // does not hold up processing of later messages.
                            launch {
                                lifecycleTracker.ideDiscoveryConnection(it.pid)
                            }
                            // Passing client::send lets the service push messages back to this
                            // client.
                            seenIdeConnection = discoveryService.newIde(it, client::send)
                        }

                        is IdeStatus -> {
                            // A status that arrives before any hello is only logged and then
                            // dropped.
                            seenIdeConnection?.also { conn ->
                                discoveryService.ideStatusUpdate(conn, it)

                            } ?: Logger.debug("IDE sent a IdeStatus before IdeHello")
                        }
                    }
                }
            } finally {
                // The finally block runs whether the stream closes normally, throws or is
                // cancelled, so a registered IDE is always released.
                seenIdeConnection?.also {
                    discoveryService.ideDisconnected(it)
                }
            }
        }
    }
}
