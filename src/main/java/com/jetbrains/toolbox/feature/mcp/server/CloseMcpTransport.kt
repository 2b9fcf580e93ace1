/*
 * Closes the given SSE transport, suspending while the close runs.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport

internal suspend fun closeMcpTransport(transport: SseServerTransport) {
    transport.close()
}
