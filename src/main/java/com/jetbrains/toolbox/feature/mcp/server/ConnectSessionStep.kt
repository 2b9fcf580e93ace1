/*
 * Connects an MCP server session to the given transport, suspending until connect returns.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.server.ServerSession
import io.modelcontextprotocol.kotlin.sdk.shared.Transport

internal suspend fun connectSessionStep(session: ServerSession, transport: Transport) = session.connect(transport)
