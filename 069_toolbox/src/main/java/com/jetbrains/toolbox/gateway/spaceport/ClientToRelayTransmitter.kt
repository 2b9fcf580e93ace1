/*
 * Forwards newline-delimited text from the client reader to a relay WebSocket, after first asking
 * the provider to deploy the agent on that socket. Each line is sent as its own message until the
 * reader reaches end of input.
 */
package com.jetbrains.toolbox.gateway.spaceport

import java.io.BufferedReader

import okhttp3.WebSocket

internal class ClientToRelayTransmitter(
  private val provider: SpaceportAgentConnectionProvider,
  private val connectionLogPrefix: String,
  private val redeploy: Boolean,
  private val clientReader: BufferedReader,
) {
  suspend fun transmit(relayWebSocket: WebSocket) {
    provider.logger.debug("$connectionLogPrefix TB -> Relay: Deploying TBA, redeploy=$redeploy")
    provider.deployToolboxAgent(connectionLogPrefix, relayWebSocket, redeploy)

    provider.logger.debug("$connectionLogPrefix TB -> Relay: Starting to transmit data")
    var firstMessageFromClient = false

    try {
      while (true) {
        // readLine drops the line terminator and returns null at end of stream, which ends the
        // loop; the newline is appended again when sending.
        val line = clientReader.readLine() ?: break // EOF
        if (!firstMessageFromClient) {
          provider.logger.debug("$connectionLogPrefix TB -> Relay: First message received from TB")
        }

        // A false result from send is only logged, and reading continues with the next line.
        if (!relayWebSocket.send("$line\n")) {
          provider.logger.debug("$connectionLogPrefix TB -> Relay: Failed to send message to Relay")
        }

        if (!firstMessageFromClient) {
          provider.logger.debug("$connectionLogPrefix TB -> Relay: First message sent to Relay")
          firstMessageFromClient = true
        }
      }

      provider.logger.debug("$connectionLogPrefix TB -> Relay: TB EOF")
    } finally {
      provider.logger.debug("$connectionLogPrefix TB -> Relay: completed")
    }
  }
}
