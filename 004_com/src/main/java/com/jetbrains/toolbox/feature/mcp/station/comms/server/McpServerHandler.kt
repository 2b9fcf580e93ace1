/*
 * Offers MCP server configurations to websocket clients. For each incoming request it watches the
 * mcpStationConnect setting and sends either a stdio launch config or a remote SSE config. Both
 * configs carry the built-in server's access token and the request's optional project id. Nested
 * collectLatest calls mean a newer request or a changed setting cancels the current offer. The
 * cancelled offer is withdrawn by sendServer before the replacement is sent, and all of this ends
 * when the client's scope is cancelled.
 */
package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.withBuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.station.comms.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerMetaInfo
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerRequest
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerResponse
import com.jetbrains.toolbox.feature.mcp.station.comms.RemoteMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.station.comms.StdioMcpServerConfig
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class McpServerHandler(
  private val settingsManager: SettingsManager,
  private val osIntegrationManager: OSIntegrationManager,
) : StationWebsocketRequestHandler<McpServerRequest, McpServerResponse> {
  override val metaInfo: ServiceMetaInfo<McpServerRequest, McpServerResponse>
    get() = McpServerMetaInfo

  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<McpServerRequest, McpServerResponse>,
    context: HttpContext,
  ) {
    clientScope.launch {
      // collectLatest cancels and joins the previous block before starting the next one. So a
      // second request first runs the pending sendServer finally, which sends an empty list, and
      // only then offers again. The inner settings collection behaves the same way when the
      // setting value changes.
      client.incoming.collectLatest { request ->
        withBuiltinMcpServerAuth { auth: BuiltinMcpServerAuth ->
          settingsManager.settings
            .map { it.internal.mcpStationConnect }
            .distinctUntilChanged()
            .collectLatest {
              // 0 offers the stdio server, 1 the remote SSE server, any other value offers nothing
              when (it) {
                0 -> client.sendServer(stdioMcpServerConfig(request, auth))
                1 -> client.sendServer(remoteBuiltinMcpServerConfig(request, auth))
                else -> Unit
              }
            }
        }
      }
    }
  }

  // Offers the server until cancelled, then withdraws it with an empty list
  private suspend fun TypedWebsocketClient<*, McpServerResponse>.sendServer(
    config: McpServerConfig,
  ) {
    send(McpServerResponse(listOf(config)))
    // Suspends forever, so the offer stays open until the enclosing collectLatest or the client
    // scope cancels it.
    try {
      awaitCancellation()
    } finally {
      // The finally block runs in an already cancelled coroutine, where a suspending send would
      // throw at once without NonCancellable.
      withContext(NonCancellable) { send(McpServerResponse(emptyList())) }
    }
  }

  private fun stdioMcpServerConfig(
    request: McpServerRequest,
    auth: BuiltinMcpServerAuth,
  ): McpServerConfig {
    // The client is told to launch this application's own executable with the --mcp argument.
    val command = osIntegrationManager.getApplicationExecutable().normalized().toString()
    val env = buildMap {
      put("TB_MCP_AUTH_TOKEN", auth.accessToken)
      // With a null projectId the variable is left out rather than set empty.
      request.projectId?.let { put("TB_MCP_PROJECT_ID", it) }
    }
    return StdioMcpServerConfig(
      name = "JetBrains Toolbox",
      command = command,
      args = "--mcp",
      env = env,
    )
  }

  private fun remoteBuiltinMcpServerConfig(
    request: McpServerRequest,
    auth: BuiltinMcpServerAuth,
  ): McpServerConfig = RemoteMcpServerConfig(
    name = "JetBrains Toolbox",
    transport = McpRemoteServerTransport.SSE,
    url = "http://127.0.0.1:3324/sse",
    headers = buildMap {
      // Same token as the stdio variant, passed here as a bearer header instead of an environment
      // variable.
      put(HttpHeaders.Authorization, "Bearer ${auth.accessToken}")
      request.projectId?.let { put("X-Toolbox-Project-Id", it) }
      put("X-Toolbox-Stdio-Proxy", "true")
    },
  )
}
