/*
 * Shows a dialog that lets the user carry on with a tool update when the tool will not quit or
 * other processes are using its directory. The composable collects the view model's state flow. A
 * Closed state calls onConfirm, any state other than Ready draws nothing, and Ready supplies the
 * button label, the enabled flag, the loader flag, the message and an optional process list. The
 * primary button only notifies the view model, and the dialog then redraws from whatever state it
 * publishes. Cancel calls onCancel directly. Two private extensions turn state enums into
 * translated strings.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.Closed
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.Message
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.PrimaryButtonState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.Ready
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogViewModel

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun ContinueUpdateDialog(
    viewModel: ContinueUpdateDialogViewModel,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val i18n = LocalI18n.current

    // This is remembered across recompositions so the process list stays expanded once the user
    // opens it, and nothing here sets it back to true.
    var collapsedProcessList by remember { mutableStateOf(true) }

    if (state is Closed) {
        // Keying on Unit runs onConfirm once when Closed appears, not again on each recomposition
        // while the state stays Closed.
        LaunchedEffect(Unit) {
            onConfirm()
        }
    }

    // Every state that is not Ready, Closed included, returns here, so no dialog is drawn for it.
    val readyState = state as? Ready ?: return
    // A null title yields null titleContent, so the dialog gets no title slot instead of an empty
    // Text.
    val title: String? = viewModel.title?.localize(i18n)

    Dialog(
        titleContent = title?.let { { Text(it) } },
        primaryButton = readyState.primaryButton.text(i18n),
        enabled = readyState.primaryButton.enabled,
        onPrimaryAction = { viewModel.primaryButtonPressed() },
        onDismissAction = { onCancel() },
        dismissButton = i18n.tr("Cancel")
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            HorizontalZebra(0.75.unit) {
                if (readyState.showLoader) {
                    // The loader is aligned to the message's baseline so the spinner and the text
                    // sit on one line.
                    this@HorizontalZebra.alignedByBaseline {
                        Loader()
                    }
                }
                Text(
                    text = readyState.dialogMessage(i18n, viewModel.toolName),
                    modifier = Modifier.alignByBaseline(),
                    color = CrystalPalette.General.secondaryText.current
                )
            }
            // The process list appears only when the state carries a non-null list.
            readyState.processes?.let { processes ->
                ProcessList(
                    processes = processes,
                    collapsed = collapsedProcessList,
                    onExpand = { collapsedProcessList = false })
            }
        }
    }
}

/**
 * FailedToQuitTool puts the tool name into appName, and UnknownReason returns its raw value
 * without translation.
 */
private fun Ready.dialogMessage(i18n: I18n, toolName: String) =
    when (val msg = this.message) {
        Message.FailedToQuitTool -> i18n.tr("{{appName}} failed to quit. Do you want to force quit it and update?", "appName" to toolName)
        // trn chooses the form from the process count, for example 1 gives the singular and 3 the
        // plural; a null list counts as 0.
        Message.FailedToStopProcesses -> i18n.trn(
            singular = "Failed to stop the process using the tool directory:",
            plural = "Failed to stop the processes using the tool directory:",
            count = processes?.size ?: 0,
        )
        Message.ProcessesAreRunning -> i18n.trn(
            singular = "To continue updating, stop the process using the tool directory:",
            plural = "To continue updating, stop the processes using the tool directory:",
            count = processes?.size ?: 0,
        )
        Message.TerminatingTool -> i18n.tr("Quitting…")
        Message.TerminatingProcesses -> i18n.tr("Stopping…")
        is Message.UnknownReason -> msg.value
}

/**
 * This is an exhaustive when used as a value, so a new button type will not compile until it has a
 * label here.
 */
private fun PrimaryButtonState.text(i18n: I18n) = when (type) {
    PrimaryButtonState.Type.ForceQuitTool -> i18n.tr("Force quit and update")
    PrimaryButtonState.Type.StopProcesses -> i18n.tr("Stop and update")
    PrimaryButtonState.Type.ForceStopProcesses -> i18n.tr("Force stop and update")
}
