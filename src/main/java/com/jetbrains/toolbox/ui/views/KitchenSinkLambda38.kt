/*
 * Renders a row input that has a label but no placeholder, and holds its own text in remembered
 * state.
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

/**
 * Because of remember, the state survives recomposition; without it, typed text would reset to
 * empty. onValueChange writes the new value back, so the field shows what was typed.
 */
val KitchenSinkLambda38: @Composable RowScope.() -> Unit = {
    var inputState by remember { mutableStateOf(TextFieldValue("")) }
    Input(
        value = inputState,
        onValueChange = { newText ->
            inputState = newText
        },
        label = "Input without placeholder"
    )
}
