/*
 * Wraps connecting an MCP server to an SSE transport as a coroutine-scope block.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport

import kotlinx.coroutines.CoroutineScope

/**
 * connect runs only when the returned block is invoked.
 */
internal fun connectServer(
    server: Server,
    transport: SseServerTransport,
): suspend CoroutineScope.() -> Unit = { server.connect(transport) }
