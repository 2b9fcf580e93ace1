/*
 * Connects an MCP client for every McpClientConnection entity and keeps it alive until its
 * coroutine is cancelled. handleConnectionsToServers launches one handler per connection, and
 * handleConnection records an Error state with a message if connecting fails. connectSafe creates
 * a client and waits for its connection deferred. It then takes the first resource and tool lists,
 * creates an McpClient entity marked Connected, and streams later updates. Client.connect
 * completes the deferred on success or failure, then holds the transport open until cancellation
 * closes it.
 */
package com.jetbrains.toolbox.feature.mcp.client

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import io.ktor.client.HttpClient
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.ClientOptions
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

private val clientImplementation: Implementation = Implementation("jetbrains-app-mcp-client", "3.0.0.59313")
private val clientOptions: ClientOptions = ClientOptions()

private fun newClient(): Client = Client(clientImplementation, clientOptions)

fun CoroutineScope.handleConnectionsToServers(httpClient: HttpClient): Job = launch {
  McpClientConnection.each().launchOnEach {
    handleConnection(httpClient, it)
  }
}

private suspend fun handleConnection(httpClient: HttpClient, connection: McpClientConnection) {
  try {
    connectSafe(httpClient, connection)
  }
  catch (t: Throwable) {
    // Rethrows when the coroutine was cancelled, so a cancellation is not stored as a connection
    // error.
    currentCoroutineContext().ensureActive()
    // Falls back from the localized message to the message to the stack trace, so the stored text
    // is never null.
    val message = t.localizedMessage ?: t.message ?: t.stackTraceToString()
    change {
      connection.updateState(McpClientConnectionState.Error)
      connection.setErrorMessage(message)
    }
    Logger.debug(t)
  }
}

/**
 * Returns Nothing because it only ends by throwing, including on cancellation.
 */
private suspend fun connectSafe(httpClient: HttpClient, connection: McpClientConnection): Nothing = coroutineScope {
  val client = newClient()
  val connectionDeferred = connect(httpClient, client, connection.serverConfig)
  // Throws the failure the deferred was completed with, which sends handleConnection to its error
  // branch.
  connectionDeferred.await()
  val resourceChannel = client.listResourcesIn(this)
  val toolChannel = client.listToolsIn(this)
  // The first lists are read before the entity exists, so McpClient starts with resources and
  // tools filled in.
  val initialResources = resourceChannel.receive()
  val initialTools = toolChannel.receive()
  val mcpClient = change {
    McpClient.new(connection, client, initialResources, initialTools).also {
      connection.updateState(McpClientConnectionState.Connected)
    }
  }
  mcpClient.useEntity { clientConnection ->
    clientConnection.setResourcesFrom(resourceChannel)
    clientConnection.setToolsFrom(toolChannel)
    awaitCancellation()
  }
}

private fun CoroutineScope.connect(
  httpClient: HttpClient,
  client: Client,
  config: McpServerConfig,
): Deferred<Unit> = CompletableDeferred<Unit>().also { connection ->
  when (config) {
    is McpServerConfig.Stdio -> connectStdio(client, config, connection)
    is McpServerConfig.Remote -> connectRemote(httpClient, client, config, connection)
  }
}

suspend fun Client.connect(transport: Transport, connection: CompletableDeferred<in Unit>) {
  // An error reported by the transport is the more precise cause of a failed connect
  var transportError: Throwable? = null
  transport.onError { transportError = it }
  try {
    connect(transport)
  }
  catch (t: Throwable) {
    // If onError saw an IOException and connect then threw, the IOException is reported with the
    // connect exception attached as suppressed.
    val effectiveFailure = transportError?.also { it.addSuppressed(t) } ?: t
    connection.completeExceptionally(effectiveFailure)
    return
  }
  connection.complete(Unit)
  // Keep the transport open until the scope is cancelled
  try {
    awaitCancellation()
  }
  finally {
    // Under NonCancellable the suspending close can still run after cancellation.
    withContext(NonCancellable) {
      transport.close()
    }
  }
}
