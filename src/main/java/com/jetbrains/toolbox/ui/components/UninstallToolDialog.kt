/*
 * Shows the uninstall confirmation dialog for one tool, driven by the view model's state flow.
 * Each new state recomposes the dialog. A Ready state draws the dialog, an Uninstalled state calls
 * onConfirm once, and any other state draws nothing. Both buttons log a usage-statistics event
 * before they act. The primary button hands control to the view model, and the dismiss button
 * calls onCancel. Two private extensions turn the ready state's message and button type into
 * translated text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The caller decides when the dialog appears and disappears. The view model only moves the state
 * that this function reads.
 */
@Composable
fun UninstallToolDialog(viewModel: UninstallToolDialogViewModel, onConfirm: () -> Unit, onCancel: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Starts collapsed and is remembered across recompositions. Nothing here sets it back to true,
    // so once expanded the process list stays expanded while this composable stays in composition.
    var collapsedProcessList by remember { mutableStateOf(true) }

    if (state is UninstallToolDialogState.Uninstalled) {
        // Keyed on Unit, so onConfirm runs after composition rather than during it. Further
        // recompositions while the state stays Uninstalled do not call it again.
        LaunchedEffect(Unit) { onConfirm() }
    }

    (state as? UninstallToolDialogState.Ready)?.let { readyState ->
        Dialog(
            onPrimaryAction = remember(statisticsManager, viewModel) {
                { _ ->
                    statisticsManager.logger.log(
                        Fus.Counters.UI.notifications,
                        FusEnums.UIAction.OK,
                        FusEnums.UIGenerator.MOUSE,
                        FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                    )

                    // The dialog is not closed here. The view model changes the state, for example
                    // to a state showing a loader or to Uninstalled, which then triggers
                    // onConfirm. The remember keys rebuild this lambda only when the statistics
                    // manager or view model changes.
                    viewModel.primaryButtonPressed()
                }
            },
            enabled = readyState.primaryButton.enabled,
            primaryButton = readyState.primaryButton.text(i18n),
            onDismissAction = remember(statisticsManager, onCancel) {
                { _ ->
                    statisticsManager.logger.log(
                        Fus.Counters.UI.notifications,
                        FusEnums.UIAction.CANCEL,
                        FusEnums.UIGenerator.MOUSE,
                        FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                    )

                    // Cancelling does not touch the view model; the caller decides what to do with
                    // the dialog.
                    onCancel()
                }
            },
            dismissButton = i18n.tr("Cancel"),
            titleContent = { Text(i18n.tr("Uninstalling {{appName}}", "appName" to viewModel.toolName)) },
            content = {
                Column {
                    // The optional loader and the message share a row aligned on the text
                    // baseline, so the spinner sits in line with the first text line.
                    HorizontalZebra(0.75.unit) {
                        if (readyState.showLoader) {
                            alignedByBaseline { Loader() }
                        }

                        Text(
                            text = readyState.dialogMessage(i18n, viewModel.toolName),
                            modifier = Modifier.alignByBaseline(),
                            color = CrystalPalette.General.secondaryText.current
                        )
                    }

                    // The process list appears only when the ready state carries processes. The
                    // FailedToStopProcesses and ProcessesAreRunning messages end with a colon to
                    // introduce this list.
                    readyState.processes?.let {
                        ProcessList(
                            processes = it,
                            collapsed = collapsedProcessList,
                            onExpand = {
                                collapsedProcessList = false
                            }
                        )
                    }
                }
            }
        )
    }
}

/**
 * The when is exhaustive over the message types. Every case is translated except UnknownReason,
 * whose text is shown exactly as the state supplies it.
 */
private fun UninstallToolDialogState.Ready.dialogMessage(i18n: I18n, toolName: String): String {
    return when (message) {
        UninstallToolDialogState.Message.ReadyToUninstall -> {
            i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to toolName)
        }

        UninstallToolDialogState.Message.TerminatingTool -> {
            i18n.tr("Quitting…")
        }

        is UninstallToolDialogState.Message.UnknownReason -> {
            message.value
        }

        UninstallToolDialogState.Message.FailedToQuitTool -> {
            i18n.tr("{{appName}} failed to quit. Do you want to force quit it and uninstall?", "appName" to toolName)
        }

        UninstallToolDialogState.Message.FailedToStopProcesses -> {
            // The count picks the singular or plural sentence and falls back to 0 when there is no
            // process list. For example, one blocking process gives "the process", and three give
            // "the processes".
            i18n.trn(
                singular = "Failed to stop the process using the tool directory:",
                plural = "Failed to stop the processes using the tool directory:",
                count = processes?.size ?: 0
            )
        }

        UninstallToolDialogState.Message.ProcessesAreRunning -> {
            i18n.trn(
                singular = "To continue uninstalling, stop the process using the tool directory:",
                plural = "To continue uninstalling, stop the processes using the tool directory:",
                count = processes?.size ?: 0
            )
        }

        UninstallToolDialogState.Message.TerminatingProcesses -> {
            i18n.tr("Stopping…")
        }

        UninstallToolDialogState.Message.Uninstalling -> {
            i18n.tr("Uninstalling…")
        }

        UninstallToolDialogState.Message.ToolIsRunning -> {
            i18n.tr("{{appName}} is running. Do you want to quit it and uninstall?", "appName" to toolName)
        }
    }
}

/**
 * Maps each button type to its label. The view model chooses the type, so the label shows what
 * primaryButtonPressed is about to do, such as a force quit after a failed quit.
 */
private fun UninstallToolDialogState.PrimaryButtonState.text(i18n: I18n): String {
    return when (type) {
        UninstallToolDialogState.PrimaryButtonState.Type.Uninstall -> {
            i18n.tr("Uninstall")
        }

        UninstallToolDialogState.PrimaryButtonState.Type.QuitTool -> {
            i18n.tr("Quit and uninstall")
        }

        UninstallToolDialogState.PrimaryButtonState.Type.ForceQuitTool -> {
            i18n.tr("Force quit and uninstall")
        }

        UninstallToolDialogState.PrimaryButtonState.Type.StopProcesses -> {
            i18n.tr("Stop and uninstall")
        }

        UninstallToolDialogState.PrimaryButtonState.Type.ForceStopProcesses -> {
            i18n.tr("Force stop and uninstall")
        }
    }
}
