/*
 * Carries data from Toolbox to the relay. The agent is deployed first, then each line the client
 * writes into its pipe is forwarded as a WebSocket text frame. This is the callback
 * runSpaceportRelay receives, and it runs until the client side of the pipe reaches end of stream.
 * The read loop blocks its thread on the pipe, which is why the handle runs the relay on
 * Dispatchers.IO.
 */
package com.jetbrains.toolbox.gateway.spaceport

import java.io.BufferedReader

import okhttp3.WebSocket

// TB -> Relay
internal class TbToRelayTransfer(
    private val provider: SpaceportAgentConnectionProvider,
    private val connectionLogPrefix: String,
    private val redeploy: Boolean,
    private val clientReader: BufferedReader,
) : suspend (relayWebSocket: WebSocket) -> Unit {
    override suspend operator fun invoke(relayWebSocket: WebSocket) {
        provider.logger.info("$connectionLogPrefix TB -> Relay: Deploying TBA, redeploy=$redeploy")
        // Deployment frames go out before any client line, so the relay sees the agent
        // instructions first.
        provider.deployToolboxAgent(relayWebSocket, redeploy)

        provider.logger.info("$connectionLogPrefix TB -> Relay: Starting to transmit data")
        // Only gates the two one-time log lines and has no effect on forwarding.
        var firstMessageReceived = false
        try {
            while (true) {
                // This returns null once the writing end is closed and the buffer is drained, for
                // example after the handle's close().
                val clientMessage: String? = clientReader.readLine()
                if (clientMessage == null) {
                    provider.logger.info("$connectionLogPrefix TB -> Relay: TB EOF")
                    break
                }

                if (!firstMessageReceived) {
                    provider.logger.info("$connectionLogPrefix TB -> Relay: First message received from TB")
                }

                // readLine strips the line terminator, so "\n" is appended again; a false result
                // is only logged and the loop keeps reading.
                val sendSuccessful = relayWebSocket.send("$clientMessage\n")
                if (!sendSuccessful) {
                    provider.logger.info("$connectionLogPrefix TB -> Relay: Failed to send message to Relay")
                }

                if (!firstMessageReceived) {
                    provider.logger.info("$connectionLogPrefix TB -> Relay: First message sent to Relay")
                    firstMessageReceived = true
                }
            }
        } finally {
            provider.logger.info("$connectionLogPrefix TB -> Relay: completed")
        }
    }
}
