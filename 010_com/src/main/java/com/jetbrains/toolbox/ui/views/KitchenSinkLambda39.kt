/*
 * Shows a text Input next to a line that echoes its value, with the state updated through onChange
 * instead of on each keystroke. A remembered TextFieldValue is read by Input and written by its
 * onChange callback, and the SecondaryText recomposes from it. The two sit in a Column with a
 * 0.75-unit gap.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

internal object KitchenSinkLambda39 {
    @Composable
    fun RowScope.invoke() {
        // Starts as empty text and survives recomposition, so the echo line reads "n/a" until the
        // first onChange.
        var textState by remember {
            mutableStateOf(
                TextFieldValue(
                    text = ""
                )
            )
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only onChange writes textState, so the echo below updates when onChange fires.
            Input(
                value = textState,
                label = "Input: onChange",
                onChange = {
                    textState = it
                },
                helpMessage = "Value change is reporting on losing focus or pressing Enter"
            )
            Spacer(modifier = Modifier.height(0.75.unit))
            // Empty text prints "value: n/a"; any other text is printed as typed.
            SecondaryText("value: ${textState.text.ifEmpty { "n/a" }}")
        }
    }
}
