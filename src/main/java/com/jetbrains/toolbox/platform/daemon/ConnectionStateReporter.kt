package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.ReportApplicationRequest
import com.jetbrains.toolbox.integration.OSIntegrationManager
import org.tinylog.kotlin.Logger

/**
 * For each connection state of a daemon client: once connected, tells that daemon which
 * application (executable and process) it serves. A failed report is logged; the next connection
 * reports again.
 */
internal fun connectionStateReporter(
  daemonSystemApi: DaemonSystemApi,
  osIntegrationManager: OSIntegrationManager,
): suspend (DaemonConnectionState) -> Unit = { state ->
  if (state is DaemonConnectionState.Connected) {
    try {
      daemonSystemApi.reportApplication(
        ReportApplicationRequest(
          executable = osIntegrationManager.applicationExecutable.toString(),
          pid = ProcessHandle.current().pid(),
        )
      )
      Logger.info { "Reported the application to the daemon ${state.version}" }
    } catch (e: DaemonRequestException) {
      Logger.warn(e) { "Failed to report the application to the daemon ${state.version}" }
    }
  }
}
