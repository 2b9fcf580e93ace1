/*
 * Turns refresh statuses into update notifications, but only for user-requested refreshes that do
 * not come from the excluded sources. Refreshing shows an indeterminate progress notification,
 * which is stored on the presenter so later statuses can set it to null. Failed logs the error,
 * shows an error with a retry button, and then suspends. FinishedSuccessfully waits briefly, then
 * shows a summary of available updates and holds it. Both holding branches rely on the caller
 * cancelling them when the next status arrives.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showInfoNotification
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import org.tinylog.kotlin.Logger

context(_: I18n)
internal suspend fun handleStatus(
    status: ApplicationsRefreshStatus,
    presenter: ApplicationsRefreshNotificationPresenter,
    settingsManager: SettingsManager,
    toolManager: ToolManager,
    applicationsRefresher: ApplicationsRefresher,
    coroutineScope: CoroutineScope
) {
    // Statuses of other kinds, or with a null reason, produce no notification.
    val reason = when (status) {
        is ApplicationsRefreshStatus.Refreshing -> status.reason
        is ApplicationsRefreshStatus.Failed -> status.reason
        is ApplicationsRefreshStatus.FinishedSuccessfully -> status.reason
        else -> null
    } ?: return

    // user requests coming from these sources get no notifications here
    val sourcesParts = listOf("CHECK_FOR_UPDATES_MENU_ITEM", "SCREEN_Main")
    // The match is a case-insensitive substring test, so a source such as "screen_main_x" is
    // excluded. A null source matches nothing and is kept.
    if (reason !is ModelUpdateReason.USER_REQUEST || sourcesParts.any { reason.source?.contains(it, true) == true }) {
        return
    }
    when (status) {
        is ApplicationsRefreshStatus.Refreshing -> {
            // A new refresh drops any summary left over from the previous run.
            presenter.currentStatusNotification = null
            // If a progress notification already exists, it is only replaced at the first step.
            // Later steps of the same refresh keep the existing one.
            if (presenter.currentCheckingForUpdatesNotification != null &&
                status.stepId != ApplicationsRefreshStepId.entries.first()
            ) {
                return
            }
            presenter.currentCheckingForUpdatesNotification = change {
                showNotification(
                    group = UpdatesNotifications,
                    message = trl("Checking for updates"),
                    icon = null,
                    severity = NotificationSeverity.Generic,
                    duration = NotificationDuration.Indefinite,
                ).apply { setIndeterminateProgress() }
            }
            return
        }

        is ApplicationsRefreshStatus.Failed -> {
            // The progress notification is cleared before the error replaces it.
            presenter.currentCheckingForUpdatesNotification = null
            status.error?.let {
                Logger.error(it, "Failed to refresh")
            }
            // The cast throws ClassCastException if the settings value is not SelfSettings.
            val error = presenter.getThisProxyConnectionError(
                proxy = (settingsManager.settings.value as SelfSettings).proxy
            )
            change {
                showNotification(
                    group = UpdatesNotifications,
                    message = trl("Update Error"),
                    icon = NotificationIcon.error,
                    severity = NotificationSeverity.Error,
                    description = error,
                    action1 = NotificationButton.primary(trl("Try again")) {
                        // Retry runs in the passed scope rather than in this handler. It therefore
                        // survives this handler being cancelled when the refresh emits its new
                        // status.
                        coroutineScope.launch { applicationsRefresher.refresh() }
                    },
                    duration = NotificationDuration.Medium,
                )
            }
            // This call only returns by cancellation, so failures never reach the summary code
            // below.
            awaitCancellation()
        }

        is ApplicationsRefreshStatus.FinishedSuccessfully -> delay(500.milliseconds)

        else -> return
    }
    // A tool counts as updatable when its change options carry an update.
    val updatableTools = toolManager.model.value.values.count { it.changeOptions.update != null }
    // The null-safe chain yields false when the Toolbox channel or its value is absent.
    val hasToolboxUpdate = toolManager.channelState[WellKnownChannelId.toolbox]?.value?.changeOptions?.update != null
    presenter.currentCheckingForUpdatesNotification = null

    // Tool updates take priority over the Toolbox notice. For example, 3 updatable tools gives the
    // plural form "3 updates available" even if Toolbox itself has an update.
    val message = when {
        updatableTools > 0 -> {
            // translators: number of updatable tools is 1 or more
            trn(
                "{0,number,integer} update available",
                "{0,number,integer} updates available",
                updatableTools,
                updatableTools
            ).notr()
        }

        // This case is only reached when no tools are updatable.
        hasToolboxUpdate -> {
            trl("No updates available. Please update Toolbox first.")
        }

        else -> {
            trl("No updates available")
        }
    }
    // keep the notification entity in use until this collection is cancelled
    change {
        showInfoNotification(message)
    }.useEntity { awaitCancellation() }
}
