/*
 * Runs a session by passing the McpServer, the SDK server and its SSE transport to handleServer.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport

private suspend fun runMcpSession(mcpServer: McpServer, server: Server, transport: SseServerTransport) = handleServer(mcpServer, server, transport)
