/*
 * Runs updateServerResources for the held server session each time invoke is called.
 */
package com.jetbrains.toolbox.feature.mcp.server

import kotlinx.coroutines.CoroutineScope

class SessionResourcesUpdate(private val serverSession: McpServerSession) {
  public suspend fun invoke(scope: CoroutineScope) {
    updateServerResources(serverSession)
  }
}
