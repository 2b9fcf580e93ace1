/*
 * Turns SSH daemon failure reports into a single on-screen error notification. Any caller can pass
 * diagnostic text to report, but it only appears while showReportedFailures is running as a
 * collector. Each collected report removes the previous notification and shows a new one. Its
 * button collects logs and opens an issue-report URL built from that report's diagnostics.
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

internal class DaemonSshFailureNotifier(
  private val localLogCollector: LocalLogCollector,
  private val osIntegrationManager: OSIntegrationManager,
  private val urlHandler: UrlHandler,
) {
  /**
   * Has no replay, so reports emitted while no collector runs are lost; with a collector, up to 16
   * undelivered reports are buffered.
   */
  private val failures = MutableSharedFlow<String>(extraBufferCapacity = 16)
  /**
   * Last notification shown; only read and replaced inside show, which the collector runs one
   * report at a time.
   */
  private var current: NotificationEntity? = null

  fun report(diagnostics: String) {
    // Never suspends: when the 16-slot buffer is full the report is dropped and the false result
    // is ignored.
    failures.tryEmit(diagnostics)
  }

  suspend fun showReportedFailures() {
    // Never returns normally, since collecting a shared flow does not complete; this scope is
    // passed to show so log collection launched from the button runs as its child and is cancelled
    // with this call.
    coroutineScope {
      failures.collect { diagnostics -> show(diagnostics, this) }
    }
  }

  private suspend fun show(diagnostics: String, scope: CoroutineScope) {
    // Built per report, outside the transaction, so the button opens a URL carrying these
    // diagnostics.
    val reportUrl = generateReportIssueUrl("SSH connections are unavailable", diagnostics)
    change {
      // Replace the previous notification instead of stacking a new one
      if (current?.exists() == true) {
        // Still present, so it is deleted in the same change that creates its replacement.
        current?.let { delete(it) }
      } else {
        // Entity is already gone; only the stale reference is cleared.
        current = null
      }
      current = DaemonSshNotifications.showNotification(
        trl("SSH connections are unavailable"),
        NotificationIcon.error,
        NotificationSeverity.Error,
        trl("The Toolbox App can’t use jetbrainsd, which is required for SSH connections in this version. This may happen if jetbrainsd fails to start, is blocked by security settings, or stops during authentication.\n\nSubmit the logs and create an issue in the YouTrack system so we can investigate the issue further."),
        NotificationButton.primary(trl("Report with logs")) {
          // Log collection runs on the IO dispatcher without being awaited, so the URL opens at
          // once, possibly before logs are gathered.
          scope.launch(Dispatchers.IO) { localLogCollector.collectLogs() }
          urlHandler.openUrl(reportUrl)
        },
        listOf(NotificationLink.default(trl("Open logs folder")) {
          osIntegrationManager.openPath(osIntegrationManager.logFile)
        }),
        NotificationDuration.Indefinite,
        true,
        false,
      )
    }
  }

}
