/*
 * Runs notifyToolChanges for the held server session each time invoke is called.
 */
package com.jetbrains.toolbox.feature.mcp.server

import kotlinx.coroutines.CoroutineScope

class SessionToolsNotify(private val serverSession: McpServerSession) {
  public suspend fun invoke(scope: CoroutineScope) {
    notifyToolChanges(serverSession)
  }
}
