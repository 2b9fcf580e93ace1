/*
 * Copies the update parallelism limit into an editable text field's state, placing the cursor
 * after the last character.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

internal suspend fun UpdateParallelismTextSync(
    updateParallelism: SettingsViewState.UpdateParallelism,
    value: MutableState<TextFieldValue>
) {
    val newValue = updateParallelism.limit.toString()
    // Writes only when the text differs, so a matching field keeps its cursor; e.g. limit 4 with
    // text "4" is left untouched.
    if (value.value.text != newValue) {
        value.value = TextFieldValue(newValue, TextRange(newValue.length))
    }
}
