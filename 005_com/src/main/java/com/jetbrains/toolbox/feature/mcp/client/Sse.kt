package com.jetbrains.toolbox.feature.mcp.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.bearerAuth
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 *  Runs [block] with a streamable HTTP transport to the remote server described by [config].
 *  The transport is closed even on cancellation, and the HTTP client is closed afterwards.
 */
internal suspend fun withSseTransport(
  config: McpServerConfig.Remote,
  block: suspend CoroutineScope.(Transport) -> Unit,
) {
  HttpClient(CIO) {
    install(SSE)
    // No Authorization header is sent when authToken is null.
    config.authToken?.let { authToken ->
      defaultRequest {
        bearerAuth(authToken)
      }
    }
  }.use { httpClient ->
    val transport = StreamableHttpClientTransport(httpClient, config.url)
    try {
      // coroutineScope waits for every child block launches before the transport is closed.
      coroutineScope {
        block(transport)
      }
    }
    finally {
      // NonCancellable lets the close run even when the caller was cancelled, where a plain
      // suspending call would throw instead.
      withContext(NonCancellable) {
        transport.close()
      }
    }
  }
}
