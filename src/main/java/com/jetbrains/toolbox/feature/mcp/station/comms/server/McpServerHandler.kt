/*
 * Answers station websocket clients with the MCP server configuration they should launch or
 * connect to. On connection it reads one request and waits for the builtin server to be online. It
 * then registers a transient auth entity and follows the mcpStationConnect setting. Each setting
 * change cancels the previous advertisement, which withdraws it with an empty list before the new
 * config is sent. Configs carry the access token and optional project id, either as environment
 * variables for a stdio launch of the application executable or as HTTP headers for an SSE
 * endpoint.
 */
package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.jetbrains.toolbox.feature.mcp.station.comms.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerMetaInfo
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerRequest
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerResponse
import com.jetbrains.toolbox.feature.mcp.station.comms.RemoteMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.station.comms.StdioMcpServerConfig
import com.intellij.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.whenBuiltinServerIsOnline
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.useEntity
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
  private val discoveryService: DiscoveryService,
) : StationWebsocketRequestHandler<McpServerRequest, McpServerResponse> {
  override val metaInfo: ServiceMetaInfo<McpServerRequest, McpServerResponse>
    get() = McpServerMetaInfo

  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<McpServerRequest, McpServerResponse>,
    context: HttpContext,
  ) {
    clientScope.launch {
      // The IDE connection is looked up before the request is read; when it is null, no transient
      // IDE client entity is created.
      val ideConnection = discoveryService.getIdeConnectionOrNull(context)
      // Only the first incoming message is consumed, and its projectId is reused for every config
      // sent on this connection.
      val request = client.incomingMessages.receive()
      whenBuiltinServerIsOnline { _ ->
        ideConnection?.let { IntellijTransientClientApplication.newTransient(it) }?.let {
          // Holds the transient application entity open until the enclosing scope is cancelled, so
          // it lives exactly as long as the builtin-server block.
          launch { it.useEntity { awaitCancellation() } }
        }

        // The auth entity spans the whole settings collection, so every config advertised on this
        // connection shares one access token.
        BuiltinMcpServerAuth.registerTransient().useEntity { auth ->
          settingsManager.settings
            .map { settings -> settings.internal.mcpStationConnect }
            .distinctUntilChanged()
            .collectLatest { mcpStationConnect ->
              // 0 advertises the stdio launcher, 1 the builtin SSE server; other values advertise nothing
              when (mcpStationConnect) {
                // sendServer never returns, so collectLatest cancels it on the next distinct
                // setting value. For example, switching 0 then 1 sends the stdio config, then an
                // empty list, then the remote config.
                0 -> sendServer(client, config = stdioMcpServerConfig(request, auth = auth))
                1 -> sendServer(client, config = remoteBuiltinMcpServerConfig(request, auth = auth))
              }
            }
        }
      }
    }
  }

  // Advertises the config until cancelled, then withdraws it by sending an empty list
  private suspend fun sendServer(
    client: TypedWebsocketClient<*, McpServerResponse>,
    config: McpServerConfig,
  ): Nothing {
    client.send(McpServerResponse(values = listOf(config)))
    try {
      awaitCancellation()
    } catch (e: Throwable) {
      // NonCancellable lets the withdrawal be sent from an already-cancelled coroutine, and
      // rethrowing keeps the cancellation propagating.
      withContext(NonCancellable) { client.send(McpServerResponse(emptyList())) }
      throw e
    }
  }

  private fun stdioMcpServerConfig(
    request: McpServerRequest,
    auth: BuiltinMcpServerAuth,
  ) = StdioMcpServerConfig(
    name = "JetBrains Toolbox",
    command = osIntegrationManager.applicationExecutable.normalized().toString(),
    arguments = "--mcp",
    environment = buildMap {
      put("TB_MCP_AUTH_TOKEN", auth.accessToken)
      // Without a projectId the variable is omitted entirely rather than set to an empty value.
      request.projectId?.let {
        put("TB_MCP_PROJECT_ID", it)
      }
    },
  )

  private fun remoteBuiltinMcpServerConfig(
    request: McpServerRequest,
    auth: BuiltinMcpServerAuth,
  ) = RemoteMcpServerConfig(
    name = "JetBrains Toolbox",
    transport = McpRemoteServerTransport.SSE,
    url = "http://127.0.0.1:3324/sse",
    headers = buildMap {
      // The same token that goes into the stdio environment is sent here as a bearer header to the
      // fixed loopback endpoint.
      put("Authorization", "Bearer ${auth.accessToken}")
      request.projectId?.let {
        put("X-Toolbox-Project-Id", it)
      }
      put("X-Toolbox-Stdio-Proxy", "true")
    }
  )
}
