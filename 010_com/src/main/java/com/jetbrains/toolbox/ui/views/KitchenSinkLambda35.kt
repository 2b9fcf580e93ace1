/*
 * Renders a mandatory text input inside a row. The input keeps its own text in remembered state
 * and shows a validation error while that text is empty.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.components.ValidationError
import org.jetbrains.crystal.Input

/**
 * The RowScope receiver is what makes Modifier.alignByBaseline available. Each onValueChange
 * writes the remembered state, which triggers recomposition and recomputes both error flags.
 * Starting from the empty string, the error shows until a character is typed, and shows again once
 * the text is cleared.
 */
val KitchenSinkLambda35: @Composable RowScope.() -> Unit = {
    var inputState by remember { mutableStateOf(TextFieldValue("")) }
    Input(
        value = inputState,
        modifier = Modifier.alignByBaseline(),
        onValueChange = { newText ->
            inputState = newText
        },
        label = "Input mandatory",
        placeholder = "Enter a value",
        validationError = inputState.text.isEmpty(),
        validationMessage = {
            ValidationError(
                label = "This field is mandatory",
                error = inputState.text.isEmpty()
            )
        }
    )
}
