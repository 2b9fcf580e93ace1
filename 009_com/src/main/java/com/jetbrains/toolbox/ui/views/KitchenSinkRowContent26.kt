/*
 * Renders a mandatory text input next to an error message, both driven by one remembered string
 * that starts empty. Each keystroke is written back into that string. While the string stays
 * empty, the input is flagged as an error and the message is shown.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.ErrorMessage

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit

object KitchenSinkRowContent26 {
    @Composable
    fun RowScope.Content() {
        // Remembered so the typed text survives recomposition. Starting empty means the error
        // state shows on first display.
        var inputState by remember {
            mutableStateOf("")
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Input(
                text = inputState,
                modifier = Modifier.alignByBaseline(),
                onValueChange = { inputState = it },
                label = "Input mandatory",
                placeholder = "Enter a value",
                isError = inputState.isEmpty()
            )
            Spacer(modifier = Modifier.width(0.25.unit))
            // Uses the same emptiness test as isError, so the message and the input's error flag
            // switch together.
            ErrorMessage(message = "This field is mandatory", isVisible = inputState.isEmpty(), paddingHorizontal = 3.5.unit)
        }
    }
}
