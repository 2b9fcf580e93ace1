/*
 * Runs a short-lived local HTTP server to capture the query parameters of one incoming request.
 * withLocalServer starts the server, passes its actual port to the caller's block, then suspends
 * until the endpoint is hit, and stops the server on every exit path.
 */
package com.jetbrains.toolbox.feature.mcp.config

import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ConnectorType
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.toMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal suspend fun withLocalServer(endpoint: String, block: (port: Int) -> Unit): Map<String, List<String>> {
  return coroutineScope {
    val deferred = CompletableDeferred<Map<String, List<String>>>()
    val server = startServer(endpoint, deferred)
    try {
      val port = server.port()
      block(port)
      // If no request ever reaches the endpoint, this waits until the enclosing coroutine is
      // cancelled.
      return@coroutineScope deferred.await()
    }
    finally {
      // A zero grace period and a zero timeout shut the server down at once.
      server.stop(0, 0)
    }
  }
}

private suspend fun EmbeddedServer<*, *>.port(): Int {
  val connectors = engine.resolvedConnectors()
  // The resolved HTTP connector gives the real bound port, not the configured zero.
  return connectors.first { it.type == ConnectorType.HTTP }.port
}

// Port 0 lets the system pick a free port; the query parameters of the first request complete the deferred.
private fun CoroutineScope.startServer(endpoint: String, deferred: CompletableDeferred<Map<String, List<String>>>): EmbeddedServer<*, *> {
  return embeddedServer(CIO, port = 0) {
    routing {
      get(endpoint) {
        call.respondText(contentType = ContentType.Text.Html, provider = { "You can close the page" })
        deferred.complete(call.queryParameters.toMap())
      }
    }
  }.start(wait = false)
}
