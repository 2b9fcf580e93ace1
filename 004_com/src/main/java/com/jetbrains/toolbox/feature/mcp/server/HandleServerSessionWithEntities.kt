/*
 * Wraps handleServerSession in withEntities over the server session, passing the transport and
 * authenticated client name.
 */
package com.jetbrains.toolbox.feature.mcp.server

import fleet.kernel.withEntities
import io.modelcontextprotocol.kotlin.sdk.shared.Transport

internal suspend fun handleServerSessionWithEntities(serverSession: McpServerSession, transport: Transport, auth: BuiltinMcpServerAuth) {
  withEntities(serverSession) {
    // A missing client name becomes a placeholder string instead of null.
    handleServerSession(serverSession, transport, auth.clientName ?: "<unknown>")
  }
}
