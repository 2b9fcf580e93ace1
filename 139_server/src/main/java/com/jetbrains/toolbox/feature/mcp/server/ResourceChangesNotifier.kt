/*
 * Runs notifyResourceChanges for the held server session each time invoke is called.
 */
package com.jetbrains.toolbox.feature.mcp.server

import kotlinx.coroutines.CoroutineScope

class ResourceChangesNotifier(private val serverSession: McpServerSession) {
  public suspend fun invoke(scope: CoroutineScope) {
    notifyResourceChanges(serverSession)
  }
}
