/*
 * Runs application detection reactively. detectWhenHandlerAppears watches the entity database and
 * calls detectSafe for each McpClientApplicationHandler entity as it appears. detectSafe wraps
 * detectApplications so an ordinary failure is logged rather than propagated.
 */
package com.jetbrains.toolbox.feature.mcp.applications.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationHandler
import fleet.kernel.rete.each
import fleet.kernel.rete.filterIsInstance
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

fun CoroutineScope.detectWhenHandlerAppears(): Job = launch {
  val handlers = each(EntityType).filterIsInstance<McpClientApplicationHandler>()
  // Each handler gets its own launched block, so a failing or slow handler does not hold up the
  // others.
  handlers.launchOnEach { handler ->
    detectSafe(handler)
  }
}

internal suspend fun detectSafe(handler: McpClientApplicationHandler) {
  try {
    handler.detectApplications()
  }
  catch (t: Throwable) {
    // Rethrow cancellation instead of logging it as a detection failure
    currentCoroutineContext().ensureActive()
    // This line is reached only when the coroutine is still active.
    Logger.error(t, "Failed to detect MCP client applications")
  }
}
