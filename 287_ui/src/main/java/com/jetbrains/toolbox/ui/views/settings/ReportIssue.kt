/*
 * Collects diagnostic information and passes it to the About settings model when the user reports
 * an issue. The daemon version is included only if a client exists and is currently connected.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.tools.troubleshooting.UploadFileService
import com.jetbrains.toolbox.tools.troubleshooting.getDiagInformation
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal suspend fun reportIssue(
    daemonClient: DaemonClient?,
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService,
    osIntegrationManager: OSIntegrationManager,
    model: SettingsViewModel.About,
) {
    val daemonConnectionState = daemonClient?.connectionState?.value
    // A null client, or any state other than Connected, gives a null version, which is still
    // passed on to getDiagInformation.
    val daemonVersion = (daemonConnectionState as? DaemonConnectionState.Connected)?.version
    val diagInformation = getDiagInformation(localLogCollector, uploadFileService, osIntegrationManager, daemonVersion)
    model.onReportIssueClick(diagInformation)
}
