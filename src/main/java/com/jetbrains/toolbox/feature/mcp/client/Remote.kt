/*
 * Connects an MCP client to a remote server inside a launched coroutine. The config's URL is
 * parsed, then a streamable HTTP or SSE transport is built on the given HTTP client with optional
 * bearer auth. The client connects over that transport with the deferred passed along.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.http.Url
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.SseClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.connectRemote(
  httpClient: HttpClient,
  client: Client,
  config: McpServerConfig.Remote,
  connection: CompletableDeferred<in Unit>,
): Job = launch {

  // A malformed URL fails the deferred first so a waiter learns of it, then the rethrow ends the
  // job.
  val serverUrl = runCatching { Url(config.url) }.onFailure { connection.completeExceptionally(it) }.getOrThrow()
  val authToken = config.authToken
  // This when must cover every transport value, so a new enum constant won't compile until a
  // branch handles it.
  val transport: Transport = when (config.transport) {
    McpRemoteServerTransport.SHTTP -> httpClient.streamableHttpClientTransport(serverUrl, authToken)
    McpRemoteServerTransport.SSE -> httpClient.sseHttpClientTransport(serverUrl, authToken)
  }

  client.connect(transport, connection)
}

private fun HttpClient.streamableHttpClientTransport(serverUrl: Url, authToken: String?): Transport =
  StreamableHttpClientTransport(this, serverUrl.toString()) {
    // Without a token no Authorization header is added.
    authToken?.let { bearerAuth(authToken) }
  }

private fun HttpClient.sseHttpClientTransport(serverUrl: Url, authToken: String?): Transport =
  SseClientTransport(this, serverUrl.toString()) {
    authToken?.let { bearerAuth(authToken) }
  }
