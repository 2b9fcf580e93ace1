/*
 * Watches for freeze report entities and gives each one its own handler. The handler waits until
 * the frozen tool is finished, then shows a freeze dialog and stays alive until that dialog
 * closes. Tool info is fetched at the same time as the wait, so it is ready when the dialog opens.
 * Most dialog buttons start a fire-and-forget job in the injected scope, so a click returns at
 * once and never waits for the restart, upload or dump to finish.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.troubleshooting.DiagnosticDataService
import com.jetbrains.toolbox.tools.troubleshooting.FreezeReportDialogProperties
import com.jetbrains.toolbox.tools.troubleshooting.ProblemInfoService
import com.jetbrains.toolbox.tools.troubleshooting.ToolsOperationsService
import com.jetbrains.toolbox.tools.troubleshooting.YoutrackReportService
import com.jetbrains.toolbox.tools.troubleshooting.entities.FreezeReportEntity
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.WindowEntity

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okio.Path

/**
 * Every job started here, including the per-report handlers, belongs to the injected scope and
 * ends when that scope is cancelled.
 */
class FreezeDetectorNotifier(
    private val coroutineScope: CoroutineScope,
    private val windowManager: ComposeWindowManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val infoService: ProblemInfoService,
    private val diagnosticDataService: DiagnosticDataService,
    private val youtrackReportService: YoutrackReportService,
    private val toolOperationsService: ToolsOperationsService,
    private val trayWidget: TrayWidget
) {

    fun run() {
        coroutineScope.launch {
            // one handler per freeze report entity
            FreezeReportEntity.each().launchOnEach { report ->
                val deferred = async(NonCancellable) { infoService.getToolInfoByPid(report.pid) } // time-consuming task, prefetch results
                // Tool info is fetched while waiting on the tool, and awaited when the
                // dialog opens.

                try {
                    // The finally block runs even when this wait is cancelled or throws, so the
                    // dialog is still shown in those cases.
                    infoService.waitForToolIsFinished(report.pid, report.channelId)
                } finally {
                    // NonCancellable lets the await, the dialog and the wait for it to close run
                    // to the end even while the handler is being cancelled.
                    withContext(NonCancellable) {
                        // If getToolInfoByPid threw, await rethrows here and no dialog is shown
                        // for this report.
                        val toolInfo = deferred.await()
                        val entity = showFreezeDialog(
                            report.pid,
                            report.channelId,
                            toolInfo
                        )

                        // This blocks the handler until the user closes the window, so one report
                        // never has two dialogs open at once.
                        entity.waitUntilClosed()
                    }
                }
            }
        }
    }

    private suspend fun showFreezeDialog(pid: Pid, productId: ChannelId, toolInfo: ProblemInfoService.ToolInfo): WindowEntity {
        // The logs path is looked up once when the dialog opens. If it is null, the show-logs
        // button does nothing.
        val logsPath: Path? = diagnosticDataService.getLogsPath(productId)

        val defaultProps = FreezeReportDialogProperties.instance()
        // The dialog and the submit action share this state. Submit reads its value at click time,
        // so toggling the checkbox before submitting decides whether diagnostics are attached.
        val withDiagnosticState = mutableStateOf(defaultProps.attachDiagnostics)

        return windowManager.showFreezeDialog(
            defaultProps,
            toolIcon = toolInfo.icon?.image,
            toolName = toolInfo.name,
            toolVersion = toolInfo.version,
            buildNumber = toolInfo.buildNumber,
            pid = pid.value.toString(),
            attachDiagnosticsState = withDiagnosticState,
            submitReportAction = { submitYtIssue(productId, pid, toolInfo.productCode, withDiagnosticState.value) },
            restartAction = { restart(pid, productId) },
            forceQuitAction = { shutdown(pid) },
            showLogsAction = { logsPath?.let { osIntegrationManager.openPath(it) } },
            collectThreadDumpAction = { collectThreadDump(pid) },
            navigateToSettingsAction = { showTroubleshootingSetting() },
        )
    }

    /**
     * Opens the tray widget on the settings screen with the troubleshooting field highlighted.
     */
    private fun showTroubleshootingSetting(): Job = coroutineScope.launch {
        trayWidget.showTrayWidget(Screen.Settings(initialHighlightedField = FormFields.Troubleshooting))
    }

    private fun restart(pid: Pid, productId: ChannelId): Job = coroutineScope.launch {
        toolOperationsService.restartTool(pid, productId)
    }

    private fun shutdown(pid: Pid): Job = coroutineScope.launch {
        toolOperationsService.shutdownTool(pid)
    }

    private fun submitYtIssue(productId: ChannelId, pid: Pid, productCode: String?, withDiagnostic: Boolean): Job = coroutineScope.launch {
        // Diagnostics are collected and uploaded only when the user opted in. Otherwise the issue
        // is filed with a null attachment URL.
        val reportAttachment = if (withDiagnostic) {
            diagnosticDataService.collectAndUploadDiagnosticData(productId, pid)
        } else {
            null
        }

        youtrackReportService.reportIssue(productCode = productCode, attachmentUrl = reportAttachment)
    }

    private fun collectThreadDump(pid: Pid): Job = coroutineScope.launch {
        // The dump file is opened only when collectThreadDump returns a path. A null result does
        // nothing.
        diagnosticDataService.collectThreadDump(pid)?.let { osIntegrationManager.openPath(it) }
    }
}
