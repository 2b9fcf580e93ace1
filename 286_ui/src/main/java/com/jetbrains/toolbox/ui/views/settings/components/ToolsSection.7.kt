package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Input

@Composable
private fun AnimatedVisibilityScope.thresholdField(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    i18n: I18n
) {
    val threshold = state.diskUsage.notificationThresholdBytes
    // With no threshold the whole field, label included, is left out.
    if (threshold != null) {
        // Needed so the start and end paddings resolve correctly in right-to-left layouts.
        val direction = LocalLayoutDirection.current
        Field(
            labelContent = { Text(i18n.tr("Threshold:")) },
            inputContent = { thresholdContent(threshold, model) },
            inputPadding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(direction),
                top = 0.5.unit,
                end = DefaultFieldPaddings.calculateEndPadding(direction),
                bottom = 0.5.unit
            )
        )
    }
}

private fun bringIntoViewWhenVisible(bringIntoView: () -> Unit, isContentVisible: Boolean) {
    if (isContentVisible) {
        bringIntoView()
    }
}

@Composable
private fun AnimatedVisibilityScope.updateParallelismField(
    setting: SettingsViewState.UpdateParallelism,
    i18n: I18n,
    model: SettingsViewModel.Tools
) {
    Field {
        // Remembered without a key, so this initial text is built once; later changes to the limit
        // arrive through the effect below.
        val valueState = remember {
            val text = setting.limit.toString()
            // The cursor starts after the last digit, e.g. a limit of 4 gives text "4" with the
            // selection at index 1.
            mutableStateOf(TextFieldValue(text, selection = TextRange(text.length)))
        }

        // Keyed on the limit, so the effect restarts each time the limit changes.
        LaunchedEffect(setting.limit) {
            parallelismLimitEffect(setting, valueState)
        }

        // Null for empty or non-numeric text, which the error check below treats like 0 or
        // negatives.
        val parsedValue = getParallelismInputValue(valueState).text.toIntOrNull()

        Input(
            value = getParallelismInputValue(valueState),
            modifier = Modifier.width(22.unit),
            onValueChange = remember(model) {
                { newValue ->
                    setParallelismInputValue(valueState, newValue)
                    // Only text that parses to an integer of at least 1 reaches the model;
                    // anything else stays in the field, flagged as an error, and the model keeps
                    // its last valid limit.
                    newValue.text.toIntOrNull()?.takeIf { it >= 1 }?.let(model::onUpdateParallelismLimitChange)
                }
            },
            placeholder = i18n.tr("Maximum parallel updates"),
            enabled = setting.limited,
            error = parsedValue == null || parsedValue < 1,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
    }
}

@Composable
private fun AnimatedVisibilityScope.shellScriptsField(
    shellLaunchersLocation: SettingsViewState.Location,
    model: SettingsViewModel.Tools,
    i18n: I18n,
    inputModifier: Modifier,
    state: SettingsViewState.Tools
) {
    PathInput(
        value = shellLaunchersLocation.value,
        onValueChange = remember(model) { model::updateShellLaunchersLocation },
        placeholder = i18n.tr("Shell scripts location"),
        subscript = i18n.tr("Specify a directory from the system PATH where the generated command line scripts for every installed tool will be stored"),
        buttonTitle = i18n.tr("Change…").takeIf { state.filePickerAvailable },
        buttonAction = remember(model) { model::pickShellLaunchersLocation },
        defaultPath = shellLaunchersLocation.defaultValue,
        inputModifier = inputModifier
    )
}

// Closes the confirmation dialog and removes the kept previous versions.
private fun onCleanupConfirmed(model: SettingsViewModel.Tools, dialogState: MutableState<Boolean>, event: EventGenerator) {
    setCleanupDialogOpen(dialogState, open = false)
    model.cleanBackups()
}
