/*
 * Suspends until the given SSE server transport finishes closing.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport

suspend fun closeSseTransport(transport: SseServerTransport) {
  transport.close()
}
