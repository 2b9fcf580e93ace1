/*
 * Shows an uninstall confirmation dialog for a tool, but only when uninstall info is passed in.
 * While the dialog is shown, it calls canUninstall every three seconds and stores any reason the
 * uninstall is blocked in state. That reason replaces the confirmation question and disables the
 * OK button. Each button logs a statistics event for the uninstall-confirmation notification
 * before calling the caller's callback.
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

import kotlinx.coroutines.delay

import kotlin.time.Duration.Companion.seconds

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

    // When toolUninstallInfo is null, nothing is composed, so neither the dialog nor its polling
    // loop exists.
    toolUninstallInfo?.let { toolUninstall ->
        var blockedBy by remember { mutableStateOf<String?>(null) }
        // Re-check every few seconds whether the tool can be uninstalled
        LaunchedEffect(Unit) {
            // The effect is keyed on Unit, so it starts once and is not restarted on
            // recomposition. It keeps using the canUninstall lambda captured at first composition
            // and stops only when it leaves composition.
            while (true) {
                Logger.debug("Checking if uninstallation is possible")
                when (val uninstallResult = canUninstall()) {
                    is UninstallResult.Running -> {
                        blockedBy = i18n.tr("{{appName}} is still running.", "appName" to toolUninstall.appName)
                    }
                    is UninstallResult.Blocked -> {
                        // A Blocked result carries its own message in `by`, which is shown as is.
                        blockedBy = uninstallResult.by
                    }
                    else -> {
                        // Any other result clears the block, which re-enables OK and restores the
                        // question text.
                        blockedBy = null
                    }
                }
                delay(3.seconds)
            }
        }

        GatewayAwareDialog(
            title = i18n.tr("Confirm Uninstall"),
            description = blockedBy ?: i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to toolUninstall.appName),
            okButtonText = i18n.tr("Uninstall"),
            cancelButtonText = i18n.tr("Cancel"),
            okButtonEnabled = blockedBy == null,
            okButtonClickedCallBack = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.OK,
                    toolUninstall.eventGenerator,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION
                )
                onConfirm()
            },
            cancelButtonClickedCallback = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.CANCEL,
                    toolUninstall.eventGenerator,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION
                )
                onCancel()
            }
        )
    }
}
