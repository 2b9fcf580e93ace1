package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureDiagnostics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Builds the issue report URL for a daemon failure, opens it in the browser,
 * then collects local logs and opens them for the user to attach manually.
 */
class DaemonFailureReportService(
    private val appCoroutineScope: CoroutineScope,
    private val localLogCollector: LocalLogCollector,
    // Not used by this class.
    private val uploadFileService: UploadFileService,
    private val urlHandler: UrlHandler,
    private val osIntegrationManager: OSIntegrationManager,
) {
    fun reportDaemonFailure(diagnostics: DaemonFailureDiagnostics) {
        val title = "JetBrains Daemon isn’t running"
        val description = buildIssueDescription(diagnostics)
        val subsystem = "TBX"

        // 1. Open the pre-filled issue report.
        val url = generateReportIssueUrl(title, description, subsystem)
        // The report opens first, so it never waits on log collection, which runs later on the app
        // scope.
        urlHandler.openUrl(url)
        // 2. Collect logs in the background and open them, falling back to the log file.
        appCoroutineScope.launch {
            val packed: Path? = try {
                localLogCollector.collectLocalLogs()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure while packing logs becomes null, so the user still gets the plain
                // log file and the coroutine does not fail.
                Logger.error(e, "Failed to collect logs")
                null
            }
            val pathToReveal = packed ?: osIntegrationManager.getLogFile()

            osIntegrationManager.openPath(pathToReveal)
        }
    }

    private fun buildIssueDescription(diagnostics: DaemonFailureDiagnostics): String {
        val exitCode = diagnostics.exitCode
        // The exit code is optional, so this suffix is left out when it is null. With exit code 3
        // the failure line reads "Failure: <reason> (exit code 3) at <timestamp>".
        val exitCodePart = if (exitCode != null) " (exit code $exitCode)" else ""
        return buildString {
            appendLine("Toolbox App: ${Build.buildNumber}")
            // A missing daemon version is shown as "unknown".
            appendLine("JetBrains Daemon: ${diagnostics.daemonVersion ?: "unknown"}")
            appendLine("OS: ${Os.currentNameAndVersion} (${CpuArch.current.archName})")
            appendLine("Failure: ${diagnostics.reason}$exitCodePart at ${diagnostics.timestamp}")
        }
    }
}
