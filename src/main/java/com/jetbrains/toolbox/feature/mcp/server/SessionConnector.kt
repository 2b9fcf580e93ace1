/*
 * Defers connecting the server session to the transport. Invoke, run within a coroutine scope,
 * suspends on session.connect(transport) until that call returns.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.server.ServerSession
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlinx.coroutines.CoroutineScope

class SessionConnector(private val session: ServerSession, private val transport: Transport) {
  public suspend fun invoke(scope: CoroutineScope) {
    session.connect(transport)
  }
}
