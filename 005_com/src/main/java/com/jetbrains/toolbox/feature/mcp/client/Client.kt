/*
 * Runs one MCP client session for each McpClientConnection entity. handleConnectionsToServers
 * launches handleConnection per entity. That builds a Client, opens a stdio or SSE transport
 * picked by the server config, connects, and waits for the first tool list. It then creates an
 * McpClient entity in one change transaction and marks the connection Connected. Later tool lists
 * keep flowing into that entity until the session is cancelled. A failure sets the Error state and
 * is logged.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.toolbox.Build
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.ClientOptions
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

private val clientImplementation = Implementation(
  name = "jetbrains-toolbox-mcp-client",
  version = Build.buildNumber.toString()
)

private val clientOptions = ClientOptions()

suspend fun handleConnectionsToServers() {
  McpClientConnection.each().launchOnEach {
    handleConnection(it)
  }
}

private suspend fun handleConnection(connection: McpClientConnection) {
  try {
    connectSafe(connection)
  }
  catch (t: Throwable) {
    // On cancellation this rethrows, so a shutdown is not recorded as Error.
    currentCoroutineContext().ensureActive()
    change { connection.updateState(McpClientConnectionState.Error) }
    Logger.error(t)
  }
}

private suspend fun connectSafe(
  connection: McpClientConnection,
) {
  val client = Client(
    clientInfo = clientImplementation,
    options = clientOptions
  )

  withTransport(connection.serverConfig) { transport ->
    client.connect(transport)
    val toolChannel = client.listToolsIn(this)
    // Waits for the first tool list so the entity is created with tools already present.
    val initialTools = toolChannel.receive()
    val clientConnection =
      change {
        McpClient.new(connection, client, initialTools).also {
          connection.updateState(McpClientConnectionState.Connected)
        }
      }
    clientConnection.useEntity { mcpClient ->
      mcpClient.setToolsFrom(toolChannel, cs = this)
      // Holds the transport and entity open; the session ends only through cancellation or an
      // exception.
      awaitCancellation()
    }
  }
}

private suspend fun withTransport(
  config: McpServerConfig,
  block: suspend CoroutineScope.(Transport) -> Unit,
) {
  when (config) {
    is McpServerConfig.Stdio -> withStdioTransport(config, block)
    is McpServerConfig.Remote -> withSseTransport(config, block)
  }
}
