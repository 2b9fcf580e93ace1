/*
 * Shows a text field for a millisecond duration, seeded from the given duration, which reports
 * each valid edit to the model as the new environment form busy extension time.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Input
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private class MinimumAnimationTimeInput(
    private val model: SettingsViewModel.Internal,
    private val duration: Duration,
) {
    @Composable
    fun RowScope.Content() {
        // Kept across recompositions with no key, so a later duration argument does not reset what
        // the user typed.
        var delay by remember { mutableStateOf(TextFieldValue(duration.inWholeMilliseconds.toString())) }
        // Empty text, text that is not a whole number, or a number outside Int range such as
        // 3000000000 marks the field as an error.
        val isError = delay.text.toIntOrNull() == null

        val onTextChange = remember(model) {
            { newValue: TextFieldValue ->
                // Only a changed, numeric text is forwarded to the model; the field keeps any input
                if (newValue.text != delay.text) {
                    // For example, typing 250 sends 250 milliseconds, while 25x sends nothing.
                    newValue.text.toIntOrNull()?.let { millisecondsDelay ->
                        model.onNewEnvironmentFormBusyExtensionTimeChange(millisecondsDelay.toDuration(DurationUnit.MILLISECONDS))
                    }
                }
                delay = newValue
            }
        }
        Input(
            text = delay,
            onTextChange = onTextChange,
            label = "New environment form minimum animation time (ms)",
            isError = isError,
        )
    }
}
