/*
 * Renders the uninstall confirmation dialog for a tool from the state that its view model
 * publishes. The composable collects that state. While it is Ready, it draws a dialog whose button
 * label, message, spinner, note and process list all come from that state. Each button click first
 * logs a usage-statistics event, then either hands off to the view model or calls onCancel. When
 * the state becomes Uninstalled, onConfirm is called from an effect, and any state other than
 * Ready draws no dialog.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.PrimaryButtonState.Type
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel

import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun UninstallToolDialog(
  viewModel: UninstallToolDialogViewModel,
  onConfirm: () -> Unit,
  onCancel: () -> Unit
) {
  // collectAsState makes this composable recompose each time the view model emits a new state.
  val state by viewModel.state.collectAsState()
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  // remember keeps this flag across recompositions; it starts collapsed and is only switched to
  // expanded by the process list's callback below.
  var collapsedProcessList by remember { mutableStateOf(true) }
  // Once the tool is gone, report completion to the caller
  if (state is UninstallToolDialogState.Uninstalled) {
    // Keyed on Unit, the effect runs once while this branch stays composed, so recompositions in
    // the Uninstalled state do not call onConfirm again.
    LaunchedEffect(Unit) {
      onConfirm()
    }
  }

  // The as? cast gives null for Uninstalled and every other non-Ready state, which skips the
  // dialog entirely.
  val dialogState = state as? UninstallToolDialogState.Ready
  if (dialogState != null) {
    // The primary action only forwards to the view model; completion reaches the caller through
    // onConfirm once the state turns Uninstalled.
    Dialog(
      primaryText = dialogState.primaryButton.text(i18n),
      onPrimary = {
        statisticsManager.logger.log(
          eventId = Fus.Counters.UI.notifications,
          action = FusEnums.UIAction.OK,
          generator = FusEnums.UIGenerator.MOUSE,
          notificationType = FusEnums.NotificationType.UNINSTALL_CONFIRMATION
        )
        viewModel.primaryButtonPressed()
      },
      primaryEnabled = dialogState.primaryButton.enabled,
      secondaryText = i18n.tr("Cancel"),
      onSecondary = {
        statisticsManager.logger.log(
          eventId = Fus.Counters.UI.notifications,
          action = FusEnums.UIAction.CANCEL,
          generator = FusEnums.UIGenerator.MOUSE,
          notificationType = FusEnums.NotificationType.UNINSTALL_CONFIRMATION
        )
        onCancel()
      },
      title = {
        Text(i18n.tr("Uninstalling {{appName}}", "appName" to viewModel.toolName))
      },
      content = {
        Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          // The optional spinner and the message share one row, 0.75 units apart, aligned on their
          // text baselines.
          SpacedRow(spacing = 0.75.unit) {
            if (dialogState.showLoader) {
              alignedByBaseline {
                CircularProgressIndicator()
              }
            }

            Text(
              text = dialogState.dialogMessage(i18n, viewModel.toolName),
              modifier = Modifier.alignByBaseline(),
              color = CrystalPalette.General.secondaryText.current
            )
          }

          dialogState.note?.let { note ->
            Text(
              text = note.localize(i18n),
              color = CrystalPalette.General.secondaryText.current,
            )
          }

          // A null process list hides this section; once the user expands it, the remembered flag
          // keeps it expanded for the rest of this composition.
          dialogState.processes?.let { processes ->
            ProcessList(
              processes,
              collapsedProcessList
            ) {
              collapsedProcessList = false
            }
          }
        }
      }
    )
  }
}

/**
 * Picks the localized message for the current step. Both process messages use plural forms chosen
 * by the process count, with a null list counted as zero; for example, a single process selects
 * the singular "process" wording. UnknownReason shows its stored value as is, without translation.
 */
private fun UninstallToolDialogState.Ready.dialogMessage(i18n: I18n, toolName: String) = when (message) {
  UninstallToolDialogState.Message.ReadyToUninstall ->
    i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to toolName)

  UninstallToolDialogState.Message.ToolIsRunning ->
    i18n.tr("{{appName}} is running. Do you want to quit it and uninstall?", "appName" to toolName)

  UninstallToolDialogState.Message.FailedToQuitTool ->
    i18n.tr(
      "{{appName}} failed to quit. Do you want to force quit it and uninstall?",
      "appName" to toolName
    )

  UninstallToolDialogState.Message.FailedToStopProcesses ->
    i18n.trn(
      "Failed to stop the process using the tool directory:",
      "Failed to stop the processes using the tool directory:",
      processes?.size ?: 0
    )

  UninstallToolDialogState.Message.ProcessesAreRunning ->
    i18n.trn("To continue uninstalling, stop the process using the tool directory:",
      "To continue uninstalling, stop the processes using the tool directory:",
      processes?.size ?: 0)

  UninstallToolDialogState.Message.TerminatingTool -> i18n.tr("Quitting…")
  UninstallToolDialogState.Message.TerminatingProcesses -> i18n.tr("Stopping…")
  UninstallToolDialogState.Message.Uninstalling -> i18n.tr("Uninstalling…")
  is UninstallToolDialogState.Message.UnknownReason -> message.value
}

/**
 * Maps each button type to its localized label, so the button text follows whatever action the
 * view model will take next.
 */
private fun UninstallToolDialogState.PrimaryButtonState.text(i18n: I18n) = when (type) {
  Type.Uninstall -> i18n.tr("Uninstall")
  Type.QuitTool -> i18n.tr("Quit and uninstall")
  Type.ForceQuitTool -> i18n.tr("Force quit and uninstall")
  Type.StopProcesses -> i18n.tr("Stop and uninstall")
  Type.ForceStopProcesses -> i18n.tr("Force stop and uninstall")
}
