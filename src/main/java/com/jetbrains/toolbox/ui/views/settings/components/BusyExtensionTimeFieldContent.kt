/*
 * Shows an editable millisecond value for the new environment form's minimum animation time and
 * forwards each whole number to the model as a Duration. The typed text lives in local remembered
 * state, so the field keeps whatever the user typed, invalid text included, while only parseable
 * values reach the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.crystal.Input

/**
 * Input for the new environment form minimum animation time, in milliseconds.
 * Only whole numbers are passed on to the model; other text is shown as an error.
 */
internal class BusyExtensionTimeFieldContent(
    private val model: SettingsViewModel.Internal,
    private val time: Duration,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The text is seeded once from time, for example 1500 ms shows "1500". The remember has no
        // key, so a different time on a later recomposition does not reset it.
        val textFieldState = remember { mutableStateOf(TextFieldValue(time.inWholeMilliseconds.toString())) }
        Input(
            value = textFieldState.value,
            onValueChange = remember(model) {
                { newValue: TextFieldValue ->
                    if (newValue.text != textFieldState.value.text) {
                        // This runs only when the text differs, so cursor or selection-only
                        // changes never call the model. Text such as "" or "1.5" gives null, so
                        // the model keeps its last value while the field is marked as an error.
                        val duration = newValue.text.toIntOrNull()
                        if (duration != null) {
                            model.onNewEnvironmentFormBusyExtensionTimeChange(duration.toDuration(DurationUnit.MILLISECONDS))
                        }
                    }
                    // The new value is stored even when it is invalid, so the field keeps the
                    // typed text and cursor position.
                    textFieldState.value = newValue
                }
            },
            label = "New environment form minimum animation time (ms)",
            isError = textFieldState.value.text.toIntOrNull() == null,
        )
    }
}
