/*
 * Shows a labelled text input and echoes its current text in a line of secondary text below it, so
 * every keystroke updates both.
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

@Composable
fun RowScope.KitchenSinkInputDemo() {
    // The text is held in remembered state so it survives recomposition; the input only shows
    // typed text because its change callback writes back into this state.
    var value by remember { mutableStateOf(TextFieldValue(text = "")) }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Input(
            value = value,
            onValueChange = { value = it },
            label = "Input: onInput",
            description = "Value change is reporting on every keystroke"
        )

        Spacer(Modifier.height(0.75.unit))

        // An empty field is shown as n/a rather than a bare label; typing "ab" gives "value: ab".
        val formattedValue = value.text.ifEmpty { "n/a" }
        SecondaryText(
            text = "value: $formattedValue"
        )
    }
}
