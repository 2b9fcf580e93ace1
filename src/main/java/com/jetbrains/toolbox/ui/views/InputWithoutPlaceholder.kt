/*
 * Shows a labelled text input with no placeholder argument, keeping its text in remembered local
 * state that starts empty and is replaced on each edit.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

@Composable
fun RowScope.InputWithoutPlaceholder() {
    var inputState by remember { mutableStateOf(TextFieldValue(text = "")) }

    // No modifier is passed, so unlike the trailing-content sample this input is not aligned by
    // baseline within the Row.
    Input(
        value = inputState,
        onValueChange = { inputState = it },
        label = "Input without placeholder",
    )
}
