/*
 * Reads one IDE's discovery messages until the client's incoming channel ends, and turns the first
 * IdeHello into an IdeConnection registered with the discovery service. Later IdeStatus messages
 * go to the service through that connection, and replies use client::send. The finally block
 * unregisters the connection however the loop ends.
 */
package com.jetbrains.toolbox.station.comms.discovery

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.services.IdeConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/*
 * Reads discovery messages from a connected IDE until the channel ends,
 * registering the IDE on its first IdeHello and unregistering it afterwards.
 */
internal class DiscoveryHandlerConnected1(
    private val client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>,
    private val handler: DiscoveryHandler
) {
    public suspend fun invokeSuspend(scope: CoroutineScope) {
            // Stays null until the first IdeHello, and this null check decides between forwarding
            // and ignoring later messages.
            var ideConnection: IdeConnection? = null

            try {
                // Message types other than IdeStatus and IdeHello fall through the when with no
                // action.
                client.incomingMessages.consumeEach { parsed ->
                    when (parsed) {
                        is IdeStatus -> {
                            // A local val copy lets the compiler smart-cast the lambda-captured
                            // var.
                            val connection = ideConnection
                            if (connection != null) {
                                handler.discoveryService.ideStatusUpdate(connection, parsed)
                            } else {
                                Logger.debug("IDE sent a IdeStatus before IdeHello")
                            }
                        }

                        is IdeHello -> {
                            if (ideConnection == null) {
                                // The launched block runs concurrently in scope, independent of
                                // this loop.
                                scope.launch(block = connectedIdeHelloBlock(handler,parsed))
                                ideConnection = handler.discoveryService.newIde(parsed, client::send)
                            } else {
                                Logger.info("IDE sent a duplicate IdeHello")
                            }
                        }
                    }
                }
            } finally {
                // This also runs on cancellation or failure, but only if a hello was registered.
                ideConnection?.let { handler.discoveryService.ideDisconnected(it) }
            }
    }

}
