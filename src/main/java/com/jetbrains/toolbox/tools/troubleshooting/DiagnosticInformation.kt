/*
 * Builds a plain-text diagnostic report for filing an issue. It shows a progress notification,
 * collects a local log archive on the IO dispatcher, tries to upload it, and formats the result
 * with build, daemon and OS details. Every failure path still returns a report and puts the reason
 * in its last line. Those paths also open the log file or archive so the user can attach it by
 * hand. A finally block removes the notification whatever the outcome.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

suspend fun getDiagInformation(
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService,
    osIntegrationManager: OSIntegrationManager,
    daemonVersion: String?,
): String {
    // The notification is created in its own change transaction before any work starts, so the
    // later steps only update or delete it.
    val notification = change {
        showNotification(
            category = DiagnosticInformationNotifications,
            title = trl("Report an issue"),
            icon = NotificationIcon.info,
            severity = NotificationSeverity.Generic,
            description = trl("Collecting logs and diagnostic data…"),
            duration = NotificationDuration.Indefinite,
        ).also { it.setIndeterminateProgress() }
    }

    try {
        return withContext(Dispatchers.IO) {
            val logs = try {
                localLogCollector.collectLocalLogs() ?: error("No log archive")
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so cancellation is not reported as a
                // log collection failure.
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Failed to collect local logs")
                osIntegrationManager.openPath(osIntegrationManager.logFile)
                return@withContext buildDiagInformation("Couldn't collect logs (${e.javaClass.simpleName} ${e.message})", daemonVersion)
            }

            change {
                // Updates only if the notification still exists, because it may have been deleted
                // since it was shown.
                if (notification.exists()) notification.setDescription(trl("Uploading logs…"))
            }

            val logsInformation = try {
                val logsUrl = uploadFileService.uploadFile(logs)
                "Auto-uploaded logs (accessible to JetBrains employees only): $logsUrl"
            } catch (_: UploadFileServiceGdprForbiddenException) {
                osIntegrationManager.openPath(logs)
                "Logs were not uploaded ($LOGS_WEBSITE_ADVICE)"
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Failed to upload logs")
                osIntegrationManager.openPath(logs)
                "Couldn't upload logs automatically ($LOGS_WEBSITE_ADVICE) (${e.javaClass.simpleName} ${e.message})"
            }

            buildDiagInformation(logsInformation, daemonVersion)
        }
    } finally {
        // NonCancellable lets the cleanup transaction run even when the caller was cancelled.
        withContext(NonCancellable) {
            change {
                if (notification.exists()) delete(notification)
            }
        }
    }
}

private val DiagnosticInformationNotifications =
    NotificationCategory("diagnostic-information", trl("Report an issue"))

private val LOGS_WEBSITE_ADVICE = "please drop upload toolbox-logs.zip here or to the https://uploads.jetbrains.com/ website"

/**
 * Example: with a null daemon version the second line reads "JetBrains Daemon: unknown", and a
 * blank line then separates the three header lines from the logs line.
 */
private fun buildDiagInformation(logsInformation: String, daemonVersion: String?) = buildString {
    appendLine("Toolbox App: ${Build.buildNumber}")
    val effectiveDaemonVersion = daemonVersion ?: "unknown"
    appendLine("JetBrains Daemon: $effectiveDaemonVersion")
    appendLine("OS: ${Os.currentNameAndVersion} (${CpuArch.current.archName})")

    // Padding:
    appendLine()

    appendLine(logsInformation)
}
