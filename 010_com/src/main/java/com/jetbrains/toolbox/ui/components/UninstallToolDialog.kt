/*
 * Shows an uninstall confirmation dialog whose OK button stays disabled while the tool cannot be
 * removed. A coroutine calls canUninstall every three seconds and stores any blocking reason in
 * blockedBy, which drives both the message and the OK button. OK and Cancel each log a statistics
 * event before calling the caller's callback. When toolUninstallInfo is null, nothing is composed.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

@Composable
fun UninstallToolDialog(
    toolUninstallInfo: NewToolUninstallInfo? = null,
    canUninstall: suspend () -> UninstallResult,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    toolUninstallInfo?.run {
        // Null means uninstalling is allowed. It starts as null, so OK is enabled until the first
        // check reports a block. Remembering it keeps the last poll result across recompositions.
        var blockedBy: String? by remember { mutableStateOf<String?>(null) }

        // Re-check every few seconds whether the uninstallation is still blocked
        LaunchedEffect(Unit) {
            while (true) {
                Logger.debug("Checking if uninstallation is possible")
                // Blocked shows the returned reason, and Running shows a localized "still running"
                // message. Any other result clears the block and re-enables OK.
                when (val result = canUninstall()) {
                    is UninstallResult.Blocked -> blockedBy = result.by
                    is UninstallResult.Running ->
                        blockedBy = i18n.tr("{{appName}} is still running.", "appName" to appName)
                    else -> {
                        blockedBy = null
                    }
                }

                // Pauses between checks; each iteration waits three seconds after canUninstall
                // returns.
                delay(3.toDuration(DurationUnit.SECONDS))
            }
        }

        // The message falls back to the confirmation question only when no block is recorded.
        GatewayAwareDialog(
            title = i18n.tr("Confirm Uninstall"),
            message = blockedBy ?: i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to appName),
            okButtonText = i18n.tr("Uninstall"),
            isOkEnabled = blockedBy == null,
            onOk = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.OK,
                    eventGenerator,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                )
                onConfirm()
            },
            cancelButtonText = i18n.tr("Cancel"),
            onCancel = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.CANCEL,
                    eventGenerator,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                )
                onCancel()
            },
        )
    }
}
