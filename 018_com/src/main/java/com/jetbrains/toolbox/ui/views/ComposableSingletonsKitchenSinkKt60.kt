/*
 * Builds a lazily created composable lambda with a RowScope receiver. It shows an Input bound to
 * remembered text state and, below it, a line that echoes the current value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

internal val ComposableSingletonsKitchenSinkKt60 by
lazy<@Composable RowScope.() -> Unit> {
    {
        // remember keeps this state across recompositions; without it, each recomposition would
        // reset the field to empty.
        var textState by remember {
            mutableStateOf(TextFieldValue(""))
        }
        Column {
            // Only the valueChanged callback writes textState, so the echo below updates only when
            // Input invokes that callback.
            Input(
                textState,
                valueChanged = { call -> textState = call },
                labelText = "Input: onChange",
                helperText = "Value change is reporting on losing focus or pressing Enter"
            )
            Spacer(Modifier.height(0.75.unit))
            // ifEmpty substitutes n/a for an empty value, so an untouched field shows "value:
            // n/a".
            SecondaryText(
                "value: ${
                    textState.text.ifEmpty {
                        "n/a"
                    }
                }"
            )
        }
    }
}
