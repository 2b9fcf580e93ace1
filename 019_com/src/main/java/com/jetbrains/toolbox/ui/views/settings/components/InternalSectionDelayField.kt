/*
 * Shows an editable millisecond field for the new environment form's minimum animation time and
 * sends parsed edits to the Internal settings model. The text lives in remembered Compose state
 * seeded once from the given delay, so later changes to delay do not reset it.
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
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.crystal.Input

class InternalSectionDelayField(
    private val model: SettingsViewModel.Internal,
    private val delay: Duration
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        var delayText by remember { mutableStateOf(TextFieldValue(delay.inWholeMilliseconds.toString())) }
        // Empty or non-integer text such as 1.5 flags the field as an error.
        val isError = delayText.text.toIntOrNull() == null

        Input(
            textFieldValue = delayText,
            onValueChange = remember(model) {
                {
                    // Only a changed text that parses as a number is passed on to the model
                    if (it.text != delayText.text) {
                        // For example, typing 250 sends a 250 ms Duration.
                        it.text.toIntOrNull()?.let { delay ->
                            model.onNewEnvironmentFormBusyExtensionTimeChange(delay.toDuration(DurationUnit.MILLISECONDS))
                        }
                    }
                    // Invalid text is still stored so the user can keep editing.
                    delayText = it
                }
            },
            caption = "New environment form minimum animation time (ms)",
            isError = isError
        )
    }
}
