/*
 * Answers websocket clients that ask for an MCP server by advertising the built-in Toolbox MCP
 * server. For each connection, `connected` reads one request, waits until the built-in server is
 * online, and registers a transient auth. It then follows a settings value, and each change sends
 * a config built by `stdioMcpServerConfig` or `remoteBuiltinMcpServerConfig`. `sendServer` keeps
 * each advertisement open until it is cancelled, then sends an empty list, so a replaced choice is
 * withdrawn before the next one is sent.
 */
package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.whenBuiltinServerIsOnline
import com.jetbrains.toolbox.feature.mcp.station.comms.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerMetaInfo
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerRequest
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerResponse
import com.jetbrains.toolbox.feature.mcp.station.comms.RemoteMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.station.comms.StdioMcpServerConfig
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import fleet.kernel.useEntity
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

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
        context: HttpContext
    ) {
        clientScope.launch {
            // The IDE connection is looked up from the HTTP context before any message is read.
            // When it is null, no transient client app is started.
            val ideConnection = discoveryService.getIdeConnectionOrNull(context)
            // Only the first message is received, and its project id shapes every config sent on
            // this connection.
            val request = client.incomingMessages.receive()
            whenBuiltinServerIsOnline { info ->
                val intellijAppClient =
                    if (ideConnection != null) IntellijTransientClientApplication.newTransient(ideConnection) else null
                if (intellijAppClient !=null) {
                    // Launched separately so that running the client app does not hold up the
                    // settings collection below.
                    launch { intellijAppClient.runClientApp() }
                }
                // Both config builders embed the access token of this auth, so every advertisement
                // is sent inside this block.
                BuiltinMcpServerAuth.registerTransient().useEntity { auth ->
                    settingsManager.settings
                        .map { it.internal.mcpStationConnect }
                        .distinctUntilChanged()
                        .collectLatest {
                            // `collectLatest` cancels the running `sendServer` when the setting
                            // changes, which withdraws the old server first. Switching from 0 to 1
                            // sends an empty list, then the remote config. Any value other than 0
                            // or 1 sends nothing new after the withdrawal.
                            when(it) {
                                0 -> client.sendServer(stdioMcpServerConfig(request, auth))
                                1 -> client.sendServer(remoteBuiltinMcpServerConfig(request, auth))
                            }
                        }
                }
            }
        }
    }

    // Advertises the given server until cancelled, then withdraws it by sending an empty list.
    private suspend fun TypedWebsocketClient<*, McpServerResponse>.sendServer(config: McpServerConfig): Nothing {
        send(McpServerResponse(listOf(config)))
        try {
          awaitCancellation()
        } catch (t: Throwable) {
            // Catching `Throwable` also covers cancellation, and rethrowing keeps the cancellation
            // propagating after the withdrawal is sent.
            send(McpServerResponse(emptyList()))
            throw t
        }
    }

    private fun stdioMcpServerConfig(request: McpServerRequest, auth: BuiltinMcpServerAuth): McpServerConfig {
        // The Toolbox executable itself becomes the stdio command, run with `--mcp`.
        val applicationExecutable = osIntegrationManager.applicationExecutable.normalized().toString()
        val env = buildMap {
            put("TB_MCP_AUTH_TOKEN", auth.accessToken)
            // The project id is passed only when the request carries one. Otherwise the env holds
            // just the token.
            request.projectId?.let { put("TB_MCP_PROJECT_ID", it) }
        }
        return StdioMcpServerConfig(
            name = "JetBrains Toolbox",
            command = applicationExecutable,
            args = "--mcp",
            env = env
        )
    }


    private fun remoteBuiltinMcpServerConfig(request: McpServerRequest, auth: BuiltinMcpServerAuth): McpServerConfig {
        val sseEndpoint = "http://127.0.0.1:3324/sse"
        val headers = buildMap {
            // This is the same access token that the stdio variant passes through its environment.
            put(HttpHeaders.Authorization, "Bearer ${auth.accessToken}")
            request.projectId?.let {
                put("X-Toolbox-Project-Id", it)
            }
            // This header is added on every remote config, whether or not a project id is present.
            put("X-Toolbox-Stdio-Proxy", "true")
        }
        return RemoteMcpServerConfig(
            name = "JetBrains Toolbox",
            transport = McpRemoteServerTransport.SSE,
            url = sseEndpoint,
            headers = headers,
        )
    }
}
