/*
 * Turns status updates for user-requested application refreshes into notifications: an indefinite
 * progress notification while refreshing, an error with a retry button on failure, and an update
 * count on success. One coroutine collects the status with collectLatest, so each new status
 * cancels the handling of the previous one. That is why the failure and success branches end in
 * awaitCancellation: their notification stays until the next status arrives. The progress and
 * error notifications are kept in two properties delegated to EntityHolder on the shared scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showInfoNotification
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class ApplicationsRefreshNotificationPresenter(
  applicationsRefresher: ApplicationsRefresher,
  settingsManager: SettingsManager,
  toolManager: ToolManager,
  coroutineScope: CoroutineScope,
  i18n: I18n,
) {
  /**
   * Progress notification. It is kept across the later steps of one refresh and cleared once the
   * refresh fails or finishes.
   */
  private var currentCheckingForUpdatesNotification: NotificationEntity? by EntityHolder(coroutineScope)

  /**
   * Error notification from the last failed refresh. It is cleared as soon as a new refresh
   * starts.
   */
  private var currentStatusNotification: NotificationEntity? by EntityHolder(coroutineScope)

  init {
    coroutineScope.launch {
      applicationsRefresher.status.collectLatest { status ->
        val reason = when (status) {
          is ApplicationsRefreshStatus.Refreshing -> status.reason
          is ApplicationsRefreshStatus.Failed -> status.reason
          is ApplicationsRefreshStatus.FinishedSuccessfully -> status.reason
          else -> null
        } ?: return@collectLatest
        // Refreshes with any other reason, or with no reason, show no notification.
        if (reason !is ModelUpdateReason.USER_REQUEST) return@collectLatest
        // Refreshes requested from the menu item or the main screen are not reported here
        val sourcesParts = listOf("CHECK_FOR_UPDATES_MENU_ITEM", "SCREEN_Main")
        val source = reason.source
        // The match is a case-insensitive substring test, so a source such as "screen_main_list"
        // is skipped too. A null source is never skipped, and neither is the retry source
        // "SNACKBAR_ACTION".
        if (sourcesParts.any { source?.contains(it, ignoreCase = true) == true }) return@collectLatest

        when (status) {
          is ApplicationsRefreshStatus.Refreshing -> {
            currentStatusNotification = null
            // A progress notification that already exists is reused for later steps. A new one is
            // shown only when none exists or the refresh is back at its first step.
            if (currentCheckingForUpdatesNotification != null && status.stepId != ApplicationsRefreshStepId.entries.first()) {
              return@collectLatest
            }
            currentCheckingForUpdatesNotification = change {
              showNotification(
                UpdatesNotifications,
                trl("Checking for updates"),
                null,
                severity = NotificationSeverity.Generic,
                duration = NotificationDuration.Indefinite,
              )
                .also { it.setIndeterminateProgress(this) }
            }
          }
          is ApplicationsRefreshStatus.Failed -> {
            currentCheckingForUpdatesNotification = null
            status.error?.let { Logger.error(it, "Failed to refresh") }
            // The error text depends on the configured proxy; see getThisProxyConnectionError.
            val error = getThisProxyConnectionError((settingsManager.settings.value as SelfSettings).proxy)
            currentStatusNotification = change {
              showNotification(
                UpdatesNotifications,
                trl("Update Error"),
                NotificationIcon.error,
                NotificationSeverity.Error,
                error,
                button = NotificationButton.primary(trl("Try again")) {
                  coroutineScope.launch {
                    applicationsRefresher.scheduleApplicationsListRefresh(reason = ModelUpdateReason.USER_REQUEST("SNACKBAR_ACTION"))
                  }
                },
                duration = NotificationDuration.Medium,
              )
            }
            // Suspends here so the collectLatest handler stays alive until the next status is
            // emitted and cancels it.
            awaitCancellation()
          }
          is ApplicationsRefreshStatus.FinishedSuccessfully -> {
            delay(500.milliseconds)
            // Counts the tools that offer an update; hasUpdate checks Toolbox's own channel. For
            // example, a count of 3 gives "3 updates available". A count of 0 with a Toolbox
            // update gives the "update Toolbox first" message.
            val count = toolManager.model.value.values.count { it.changeOptions.update != null }
            val hasUpdate = toolManager.channelState.get(WellKnownChannelId.toolbox)?.value?.changeOptions?.update != null
            currentCheckingForUpdatesNotification = null
            val message = when {
              count > 0 -> {
                val message = i18n.trn(
                  "{0,number,integer} update available",
                  "{0,number,integer} updates available",
                  count,
                  count,
                )
                notr(message)
              }
              hasUpdate -> trl("No updates available. Please update Toolbox first.")
              else -> trl("No updates available")
            }
            // The info notification is scoped to useEntity, which waits until collectLatest
            // cancels it on the next status.
            useEntity(change { showInfoNotification(message) }) { _ -> awaitCancellation() }
          }
          else -> Unit
        }
      }
    }
  }

  /**
   * Picks the failure message from the proxy type. HTTP and SOCKS with a blank host fall back to
   * the generic proxy hint; otherwise the message names the proxy as "host:port".
   */
  private fun getThisProxyConnectionError(proxySettings: ProxySettings): LocalizableString =
    when (proxySettings.type) {
      ProxyType.Disabled -> trl("Cannot connect to server. Information may be outdated.")

      ProxyType.System,
      ProxyType.Automatic,
        -> trl(
          "Cannot connect to server. Information may be outdated. Check proxy settings."
        )

      ProxyType.HTTP,
      ProxyType.SOCKS,
      -> {
        if (proxySettings.host.isBlank()) {
          trl(
            "Cannot connect to server. Information may be outdated. Check proxy settings."
          )
        } else {
          trl(
            "Cannot connect to server. Information may be outdated. Check proxy at {{proxyAddress}}",
            "proxyAddress" to "${proxySettings.host}:${proxySettings.port}"
          )
        }
      }
    }
}
