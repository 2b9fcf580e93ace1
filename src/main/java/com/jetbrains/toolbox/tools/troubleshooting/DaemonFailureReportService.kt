/*
 * Builds a pre-filled issue report for a daemon failure and opens it, trying to attach uploaded
 * logs. The work runs on the IO dispatcher and goes in order: collect a local log archive, upload
 * it, then open the issue URL with a link to the uploaded logs. If collection or upload fails, the
 * report still opens, but its description carries the failure reason instead of a link.
 * buildIssueDescription turns the diagnostics and the log outcome into the description text.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Shared by all three report paths, so each issue gets the same summary.
 */
private const val ISSUE_TITLE = "JetBrains Daemon isn\u2019t running"

/**
 * Assembles diagnostic info and collected logs into a pre-filled issue report that the user can review and submit.
 */
class DaemonFailureReportService(
  private val localLogCollector: LocalLogCollector,
  private val uploadFileService: UploadFileService,
  private val urlHandler: UrlHandler,
  private val osIntegrationManager: OSIntegrationManager,
) {

  /**
   * Each of the three paths ends by opening exactly one report URL.
   */
  suspend fun reportDaemonFailure(diagnostics: DaemonFailureDiagnostics) = withContext(Dispatchers.IO) {
    val logs: Path = try {
      // A null archive is turned into an IllegalStateException by error(), so it takes the same
      // fallback path as a thrown failure.
      localLogCollector.collectLocalLogs() ?: error("No log archive")
    }
    catch (e: Exception) {
      // Rethrows if the coroutine was cancelled, so catching Exception doesn't turn a cancellation
      // into an opened report.
      currentCoroutineContext().ensureActive()
      // logs couldn't be collected, so open the issue without them
      urlHandler.openUrl(
        generateReportIssueUrl(
          summary = ISSUE_TITLE,
          description = buildIssueDescription(diagnostics, logs = ReportLogs.Unavailable("Couldn't collect logs (${e::class.java.simpleName} ${e.message})"))
        )
      )
      return@withContext
    }

    val logsUrl = try {
      uploadFileService.uploadFile(logs).toString()
    }
    catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to upload logs")
      // the logs couldn't be uploaded, open them in the file explorer and ask the user to upload them manually
      osIntegrationManager.openPath(logs)
      urlHandler.openUrl(
        generateReportIssueUrl(
          summary = ISSUE_TITLE,
          description = buildIssueDescription(
            diagnostics,
            logs = ReportLogs.Unavailable(
              "Couldn't upload logs automatically. Please upload logs from log directory. " +
              "(${e::class.java.simpleName} ${e.message})"
            )
          )
        )
      )
      return@withContext
    }

    urlHandler.openUrl(
      generateReportIssueUrl(
        summary = ISSUE_TITLE,
        description = buildIssueDescription(diagnostics, logs = ReportLogs.Available(logsUrl))
      )
    )
  }
}

private fun buildIssueDescription(diagnostics: DaemonFailureDiagnostics, logs: ReportLogs) = buildString {
  // An exit code of 137 yields " (exit code 137)", and a null code yields an empty string.
  val codeSuffix = diagnostics.exitCode?.let { " (exit code $it)" }.orEmpty()
  appendLine("Toolbox App: ${Build.buildNumber}")
  appendLine("JetBrains Daemon: ${diagnostics.daemonVersion ?: "unknown"}")
  appendLine("OS: ${Os.currentNameAndVersion} (${CpuArch.current.archName})")
  appendLine("Failure: ${diagnostics.reason}$codeSuffix at ${diagnostics.timestamp}")
  when (logs) {
    is ReportLogs.Available -> appendLine("Auto-uploaded logs (accessible to JetBrains employees only): ${logs.logs}")
    is ReportLogs.Unavailable -> appendLine().appendLine(logs.reason)
  }
}
