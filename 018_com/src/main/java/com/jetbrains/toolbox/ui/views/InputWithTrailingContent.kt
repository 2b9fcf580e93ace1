/*
 * Shows a labelled text input with a placeholder and the context-help icon in its trailing slot.
 * The edited text lives in state local to this composable.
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
import org.jetbrains.crystal.Input

@Composable
fun RowScope.InputWithTrailingContent() {
    // remember keeps this TextFieldValue across recompositions; each edit replaces it whole, so
    // cursor and selection are kept along with the text.
    var inputState by remember { mutableStateOf(TextFieldValue(text = "")) }

    // alignByBaseline lines this input up with its siblings in the enclosing Row, which is why the
    // function extends RowScope.
    Input(
        modifier = Modifier.alignByBaseline(),
        value = inputState,
        onValueChange = { inputState = it },
        label = "Input with trailing content",
        placeholder = "Enter a value",
        trailingContent = { ContextHelpIcon() }
    )
}
