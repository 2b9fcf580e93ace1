/*
 * Runs application detection for every registered handler concurrently. scheduleDetection launches
 * a parent coroutine in the injected scope, and that parent launches one child per handler. A
 * handler's failure is logged and leaves the other children running, while cancellation still
 * propagates.
 */
package com.jetbrains.toolbox.feature.mcp.applications.impl

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class McpClientApplicationsImpl(
  private val coroutineScope: CoroutineScope,
  private val handlers: List<McpClientApplicationHandler>,
) : McpClientApplications {
  /**
   * The returned Job completes only after every child detection has finished, since children keep
   * their parent active. With an empty handler list it completes right away.
   */
  override fun scheduleDetection(): Job {
    return coroutineScope.launch {
      handlers.forEach { handler ->
        launch {
          try {
            handler.detectApplications()
          }
          catch (t: Throwable) {
            // rethrow cancellation instead of logging it
            currentCoroutineContext().ensureActive()
            Logger.error(t, "Failed to detect MCP client applications")
          }
        }
      }
    }
  }
}
