/*
 * Serves one SSE connection: it creates a fresh server and a new McpServer entity that holds the
 * auth, the optional project id and the stdio-proxy flag, then runs mcpServerEntityBlock with them
 * while the entity is in use.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.tools.model.ProjectId
import fleet.kernel.change
import fleet.kernel.useEntity
import fleet.kernel.withEntities
import io.ktor.server.sse.ServerSSESession
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.mcpSseSession(
    sse: ServerSSESession,
    auth: BuiltinMcpServerAuth,
    transport: SseServerTransport,
) {
    val server = createServer()
    // The query parameter takes precedence over the header
    val projectId = sse.call.parameters["project_id"] ?: sse.call.request.headers["X-Toolbox-Project-Id"]
    // Only the header's presence is tested, so any value, even an empty one, marks the caller as a
    // stdio proxy.
    val isStdioProxy = sse.call.request.headers["X-Toolbox-Stdio-Proxy"] != null
    val mcpServer = change { McpServer.new(auth, projectId?.let(::ProjectId), isStdioProxy, server) }
    useEntity(mcpServer) { entity ->
        withEntities(entity) {
            mcpServerEntityBlock(entity, server, transport)
        }
    }
}
