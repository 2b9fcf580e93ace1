/*
 * Shows a confirmation dialog before a tool is uninstalled, with two overloads that render nothing
 * while their info argument is null. The first overload picks uninstall or remove wording from the
 * info, starts the uninstall itself through the application manager, and then calls onConfirm. The
 * second overload never uninstalls anything. It checks canUninstall every three seconds and shows
 * the reason while uninstalling is blocked. Both overloads log an OK or CANCEL statistics event,
 * tagged with the info's event generator, before they call the caller's callback.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.EventGenerator
import org.tinylog.kotlin.Logger

@Composable
fun UninstallToolDialog(
    uninstallInfo: ToolUninstallInfo? = null,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {

    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // A null uninstallInfo emits no dialog at all, so callers hide the dialog by passing null.
    if(uninstallInfo != null) {

        // The remove flag alone selects the wording of the title, the message and the confirm
        // button. For example, remove = true gives "Confirm Removal" and "Remove".
        val title = if (uninstallInfo.remove) i18n.tr("Confirm Removal") else i18n.tr("Confirm Uninstall")
        val message = if (uninstallInfo.remove)
            i18n.tr("Are you sure you want to remove {{appName}}?", "appName" to uninstallInfo.name)
        else
            i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to uninstallInfo.name)
        val confirm = if (uninstallInfo.remove) i18n.tr("Remove") else i18n.tr("Uninstall")
        val cancel = i18n.tr("Cancel")

        Dialog(
            mainText = message,
            confirmText = confirm,
            onConfirm = { eventSource: EventGenerator ->
                applicationManager.launch {
                    applicationManager.uninstallApplication(
                        uninstallInfo.applicationType,
                        uninstallInfo.channelId
                    )
                }
                statisticsManager.logger.log(
                    group = Fus.Counters.UI.notifications,
                    FusEnums.UIAction.OK,
                    place = uninstallInfo.eventGenerator,
                    type = FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                )
                onConfirm()
            },
            titleText = title,
            cancelText = cancel,
            onCancel = { eventSource: EventGenerator ->
                statisticsManager.logger.log(
                    group = Fus.Counters.UI.notifications,
                    FusEnums.UIAction.CANCEL,
                    place = uninstallInfo.eventGenerator,
                    type = FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                )
                onCancel()
            },
        )
    }
}

@Composable
fun UninstallToolDialog(
    toolUninstallInfo: NewToolUninstallInfo? = null,
    canUninstall: () -> UninstallResult,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    if (toolUninstallInfo != null) {
        // The message is remembered so recompositions keep it. Null means nothing blocks the
        // uninstall, so the confirmation question is shown.
        val possibleUninstallMessage = remember { mutableStateOf<String?>(null) }

        // Re-check every few seconds whether something blocks the uninstallation
        LaunchedEffect(Unit) {
            // The loop has no exit of its own. It stops only when the effect is cancelled as the
            // dialog leaves composition, and delay is where that cancellation takes effect.
            while (true) {
                Logger.debug("Checking if uninstallation is possible")
                // Blocked shows its by text directly, and Running shows a localized message with
                // the app name. Any other result clears the message.
                possibleUninstallMessage.value = when (val it = canUninstall()) {
                    is UninstallResult.Blocked -> it.by
                    is UninstallResult.Running -> i18n.tr("{{appName}} is still running.", "appName" to toolUninstallInfo.appName)
                    else -> null
                }
                delay(3.seconds)
            }
        }

        // While a blocking message is set, it replaces the question, and shown is passed as false.
        // For example, if a check returns Running, shown turns false until a later check returns
        // another result.
        Dialog(
            mainText = possibleUninstallMessage.value ?: i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to toolUninstallInfo.appName),
            confirmText = i18n.tr("Uninstall"),
            shown = possibleUninstallMessage.value == null,
            onConfirm = { eventSource: EventGenerator ->
                statisticsManager.logger.log(
                    group = Fus.Counters.UI.notifications,
                    FusEnums.UIAction.OK,
                    place = toolUninstallInfo.eventGenerator,
                    type = FusEnums.NotificationType.UNINSTALL_CONFIRMATION
                )
                onConfirm()
            },
            titleText = i18n.tr("Confirm Uninstall"),
            cancelText = i18n.tr("Cancel"),
            onCancel = { eventSource: EventGenerator ->
                statisticsManager.logger.log(
                    group = Fus.Counters.UI.notifications,
                    FusEnums.UIAction.CANCEL,
                    place = toolUninstallInfo.eventGenerator,
                    type = FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                )
                onCancel()
            },
        )
    }
}
