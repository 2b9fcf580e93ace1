/*
 * Builds a diagnostic description from the local log collector, upload service, OS integration
 * manager and daemon version, then passes it to the About settings model's report-issue handler.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.daemon.client.DaemonClient
import com.jetbrains.daemon.client.DaemonConnectionState
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.tools.troubleshooting.UploadFileService
import com.jetbrains.toolbox.tools.troubleshooting.getDiagInformation
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

suspend fun reportIssue(
  daemonClient: DaemonClient?,
  localLogCollector: LocalLogCollector,
  uploadFileService: UploadFileService,
  osIntegrationManager: OSIntegrationManager,
  model: SettingsViewModel.About,
) {
  // The version is read only when the daemon state is Connected; a null client, a null state or
  // any other state gives null, and the description is still built.
  val daemonVersion = (daemonClient?.connectionState?.value as? DaemonConnectionState.Connected)?.version
  val description = getDiagInformation(localLogCollector, uploadFileService, osIntegrationManager, daemonVersion)
  model.onReportIssueClick(description)
}
