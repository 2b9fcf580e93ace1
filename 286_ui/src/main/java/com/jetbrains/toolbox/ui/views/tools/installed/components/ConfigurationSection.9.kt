package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.EventGenerator

// Row content of the reset-all-settings field: a button that opens the confirmation dialog.
@Composable
private fun RowScope.resetAllSettingsFieldContent(
    i18n: I18n,
    resetAllSettingsDialogState: MutableState<Boolean>,
) {
    // This only raises the shared flag; the dialog is shown by whoever reads that state.
    Button(text = i18n.tr("Reset all settings…"), enabled = true) { resetAllSettingsDialogState.value = true }
}

// Body of the reset-all-settings confirmation dialog.
@Composable
private fun resetAllSettingsDialogContent(
    i18n: I18n,
    toolName: String,
) {
    // Names go in as placeholder values rather than being concatenated into the text, so each
    // sentence stays one translatable string and the service name is not translated.
    val body = i18n.tr(
        "VM options, installed and disabled plugins for {{toolName}} will be reset to the state " +
            "provided by {{ideServicesName}}.",
        "toolName" to toolName,
        "ideServicesName" to "JetBrains IDE Services",
    )
    // The warning is kept on its own line beneath the body.
    Column {
        Text(body)
        Text(i18n.tr("This operation cannot be undone."))
    }
}

private fun resetAllSettingsDialogConfirm(
    onConfirm: () -> Unit,
    event: EventGenerator,
) {
    onConfirm()
}

private fun resetAllSettingsDialogCancel(
    onCancel: () -> Unit,
    event: EventGenerator,
) {
    onCancel()
}
