/*
 * Builds the plain-text body of a daemon failure report: version, OS and failure lines, then
 * either the uploaded logs or why logs are missing.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureDiagnostics

private fun buildIssueDescription(diagnostics: DaemonFailureDiagnostics, logs: ReportLogs): String {
  // Empty when there is no exit code; code 1 yields " (exit code 1)" before "at".
  val exitCode = diagnostics.exitCode?.let { " (exit code $it)" } ?: ""
  return buildString {
    append("Toolbox App: ${Build.buildNumber}").appendLine()
    append("JetBrains Daemon: ${diagnostics.daemonVersion ?: "unknown"}").appendLine()
    append("OS: ${Os.currentNameAndVersion} (${CpuArch.current.archName})").appendLine()
    append("Failure: ${diagnostics.reason}$exitCode at ${diagnostics.timestamp}").appendLine()
    when (logs) {
      is ReportLogs.Available -> {
        append("Auto-uploaded logs (accessible to JetBrains employees only): ${logs.logs}").appendLine()
      }
      is ReportLogs.Unavailable -> {
        // A blank line sets the unavailability reason apart from the header lines.
        appendLine()
        append(logs.reason).appendLine()
      }
    }
  }
}
