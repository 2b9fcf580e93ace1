/*
 * Answers station websocket clients that ask for MCP servers. After a client connects, the handler
 * reads its first request and waits inside whenBuiltinServerIsOnline. It then registers a
 * transient BuiltinMcpServerAuth and replies with one SSE server config on localhost whose headers
 * carry that token. The config stays listed until the client scope is cancelled, when an empty
 * list is sent to withdraw it.
 */
package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.whenBuiltinServerIsOnline
import com.jetbrains.toolbox.feature.mcp.station.comms.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerMetaInfo
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerRequest
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerResponse
import com.jetbrains.toolbox.feature.mcp.station.comms.RemoteMcpServerConfig
import fleet.kernel.useEntity
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

class McpServerHandler : StationWebsocketRequestHandler<McpServerRequest, McpServerResponse> {
  override val metaInfo: ServiceMetaInfo<McpServerRequest, McpServerResponse>
    get() = McpServerMetaInfo

  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<McpServerRequest, McpServerResponse>,
    context: HttpContext,
  ) {
    clientScope.launch {
      // Only the first incoming message is read. Any later requests on the channel are not
      // consumed here.
      val msg = client.incomingMessages.receive()
      whenBuiltinServerIsOnline {
        val builtinMcpAuth = BuiltinMcpServerAuth.registerTransient()
        // sendServers returns Nothing, so this block can only end by an exception such as
        // cancellation.
        useEntity(builtinMcpAuth) { client.sendServers(msg, it) }
      }
    }
  }

  // Publishes the builtin server to the client and keeps it listed until cancelled.
  private suspend fun TypedWebsocketClient<*, McpServerResponse>.sendServers(
    request: McpServerRequest,
    auth: BuiltinMcpServerAuth,
  ): Nothing {
    val headers = buildMap {
      put(HttpHeaders.Authorization, "Bearer ${auth.accessToken}")
      // The project id header is added only when the request carries one. A null id leaves the
      // header out.
      request.projectId?.let { put("X-Toolbox-Project-Id", it) }
      put("X-Toolbox-Stdio-Proxy", "true")
    }

    val servers = listOf(
      RemoteMcpServerConfig(
        name = "JetBrains Toolbox",
        transport = McpRemoteServerTransport.SSE,
        url = "http://127.0.0.1:3324/sse",
        headers = headers,
      ),
    )
    send(McpServerResponse(servers))
    // awaitCancellation suspends until the scope is cancelled. The catch sends an empty list to
    // unpublish the server, then rethrows so cancellation or failure still propagates.
    try {
      awaitCancellation()
    }
    catch (t: Throwable) {
      send(McpServerResponse(emptyList()))
      throw t
    }
  }
}
