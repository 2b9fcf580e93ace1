/*
 * Turns reported jetbrainsd SSH failure diagnostics into one error notification with a report
 * button and a logs link. Callers push text through report without suspending, and the single
 * collector started by showReportedFailures shows each item in order. Each new notification
 * deletes the previous one if it still exists. Reports made while no collector runs are dropped.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class DaemonSshFailureNotifier(
  private val localLogCollector: LocalLogCollector,
  private val osIntegrationManager: OSIntegrationManager,
  private val urlHandler: UrlHandler,
) {
  /**
   * With no replay, an emit made with no subscriber is discarded; if 16 items are already waiting
   * for a busy collector, tryEmit returns false and the report is lost.
   */
  private val failures = MutableSharedFlow<String>(extraBufferCapacity = 16)
  /**
   * Holds the entity from the last show so the next failure can remove it; it is read and written
   * only inside change.
   */
  private var current: NotificationEntity? = null

  fun report(diagnostics: String) {
    failures.tryEmit(diagnostics)
  }

  /**
   * Collecting a shared flow never completes, so this suspends until cancelled; its scope also
   * owns the log uploads started from the button.
   */
  suspend fun showReportedFailures(): Unit = coroutineScope {
    failures.collect { diagnostics -> show(diagnostics, this) }
  }

  private suspend fun show(diagnostics: String, scope: CoroutineScope) {
    // Built per failure so the button opens an issue prefilled with these diagnostics.
    val reportUrl = generateReportIssueUrl("SSH connections are unavailable", diagnostics)

    change {
      // Replace the previous notification if it is still present
      current?.takeIf { it.exists() }?.also { delete(it) } ?: run { current = null }
      current = showNotification(
        category = DaemonSshNotifications,
        title = trl("SSH connections are unavailable"),
        icon = NotificationIcon.error,
        severity = NotificationSeverity.Error,
        message = trl("The Toolbox App can’t use jetbrainsd, which is required for SSH connections in this version. This may happen if jetbrainsd fails to start, is blocked by security settings, or stops during authentication.\n\nSubmit the logs and create an issue in the YouTrack system so we can investigate the issue further."),
        primaryButton = NotificationButton.primary(trl("Report with logs")) {
          // Upload runs on IO in the collector's scope, so the click returns at once and openUrl
          // does not wait for it.
          scope.launch(Dispatchers.IO) {
            localLogCollector.submitLogs()
          }
          urlHandler.openUrl(reportUrl)
        },
        links = listOf(
          NotificationLink.default(trl("Open logs folder")) { osIntegrationManager.openPath(osIntegrationManager.logFile) },
        ),
        duration = NotificationDuration.Indefinite,
        true,
        false,
      )
    }
  }
}
