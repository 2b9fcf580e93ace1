/*
 * Shows a snackbar request as a platform OK/Cancel notification and turns the outcome back into a
 * snackbar result. All work runs in the kernel coroutine context derived from the injected
 * context. When the request has a notification type and statistics are available, the outcome is
 * logged before the result is returned.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationOkCancelOutcome
import com.jetbrains.toolbox.platform.notifications.showOkCancelNotificationWithResult
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

class SnackbarManagerImpl(
    override val i18n: I18n,
    private val statisticsManager: StatisticsManager?,
    private val rhizomeContext: CoroutineContext
) : SnackbarManager {
    override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult =
        withContext(rhizomeContext.kernelCoroutineContext()) {
            // Long maps to the platform's Medium duration; Short and Indefinite map by name.
            val notificationDuration = when (info.duration) {
                InAppNotificationDuration.Short -> NotificationDuration.Short
                InAppNotificationDuration.Long -> NotificationDuration.Medium
                InAppNotificationDuration.Indefinite -> NotificationDuration.Indefinite
            }

            // With an empty header the body becomes the title and the description is null, so the
            // body is not shown twice. For example, header "" and body "Saved" give title "Saved"
            // and no description.
            val title = info.header.ifEmpty { info.body }.notr()
            val description = if (info.header.isNotEmpty()) {
                info.body.notr()
            } else {
                null
            }

            val category = snackbarCategory

            // With no action label the primary button falls back to a translated "OK". A null
            // dismiss label passes cancel as null.
            val action = (info.actionLabel?.notr() ?: "OK".trl())
            val cancel = info.dismissLabel?.notr()

            val result = when (showOkCancelNotificationWithResult(
                title,
                description,
                category,
                action,
                cancel,
                notificationDuration
            )) {
                NotificationOkCancelOutcome.Ok -> SnackbarResult.PrimaryAction
                NotificationOkCancelOutcome.Cancel -> SnackbarResult.SecondaryAction
                null -> SnackbarResult.NoAction
            }

            // Logging is skipped if the notification type is null or there is no statistics
            // manager or logger. The generator is always recorded as MOUSE.
            info.notificationType?.let {
                statisticsManager?.logger?.log(
                    Fus.Counters.UI.notifications,
                    when (result) {
                        SnackbarResult.PrimaryAction -> FusEnums.UIAction.OK
                        SnackbarResult.SecondaryAction -> FusEnums.UIAction.CANCEL
                        SnackbarResult.NoAction -> FusEnums.UIAction.CLOSE
                    },
                    FusEnums.UIGenerator.MOUSE,
                    it
                )
            }
            result
        }
}
