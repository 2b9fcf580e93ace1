/*
 * For each McpClientApplicationConfigurationRequest entity, launches work that resolves the
 * handler registered in Koin under the application's handlerId and runs its configure. It then
 * records CONFIGURED or CONFIGURATION_ERROR on the application, and deletes the request afterwards
 * in its own change block.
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
import org.koin.core.Koin
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger

fun CoroutineScope.handleConfigurationRequests(koin: Koin): Job = launch {
  each(McpClientApplicationConfigurationRequest).launchOnEach { request ->
    try {
      handleConfigurationRequest(koin, request)
    }
    finally {
      // The request is consumed whether configuration succeeded or not
      change {
        request.delete()
      }
    }
  }
}

private suspend fun handleConfigurationRequest(koin: Koin, request: McpClientApplicationConfigurationRequest) {
  val application = request.application
  try {
    // An unbound handlerId makes this lookup throw, and the catch below also reports that as
    // CONFIGURATION_ERROR.
    val handler = koin.get<McpClientApplicationHandler>(named(application.handlerId))
    handler.configure(application)
    change {
      application.setState(McpClientApplication.State.CONFIGURED)
    }
  }
  catch (t: Throwable) {
    // Rethrows if the coroutine was cancelled, so cancellation is not logged or recorded as a
    // configuration error.
    currentCoroutineContext().ensureActive()
    Logger.error(t, "Failed to configure MCP client application")
    change {
      application.setState(McpClientApplication.State.CONFIGURATION_ERROR)
    }
  }
}
