/*
 * Starts a job that handles each McpClientApplicationConfigurationRequest entity as it appears.
 * Handling configures the request's application and then records its state as CONFIGURED or
 * CONFIGURATION_ERROR inside a change. The request is deleted on every exit path, so each one is
 * processed once.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

fun CoroutineScope.handleConfigurationRequests(): Job = launch {
  each(McpClientApplicationConfigurationRequest)
    .launchOnEach { request ->
      // The request entity is removed once handled, whether configuration succeeded or not
      try {
        handleConfigurationRequest(request)
      }
      catch (e: Throwable) {
        change { delete(request) }
        throw e
      }
      change { delete(request) }
    }
}

private suspend fun handleConfigurationRequest(request: McpClientApplicationConfigurationRequest) {
  val application = request.application
  try {
    application.configure()
    change {
      application.setState(McpClientApplication.State.CONFIGURED)
    }
  }
  catch (t: Throwable) {
    // If the coroutine was cancelled, this rethrows the cancellation, so cancellation is neither
    // logged nor recorded as a configuration error.
    currentCoroutineContext().ensureActive()
    Logger.error(t, "Failed to configure MCP client application")
    change {
      application.setState(McpClientApplication.State.CONFIGURATION_ERROR)
    }
  }
}
