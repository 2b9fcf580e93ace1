/*
 * Hands the SSE transport to Server.connect and returns whatever that call returns.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport

private suspend fun connectServer(server: Server, transport: SseServerTransport) = server.connect(transport)
