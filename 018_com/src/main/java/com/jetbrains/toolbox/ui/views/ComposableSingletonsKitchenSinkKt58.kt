/*
 * Shows a text input whose current value is echoed beneath it. The lambda remembers a
 * TextFieldValue across recompositions and passes it to Input. Input's action stores each reported
 * value back into that state, and the changed state recomposes the "value:" line below a small
 * spacer.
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

internal object `ComposableSingletons$KitchenSinkKt$58` {
    // Input sample that reports the value on every keystroke
    val content: @Composable RowScope.() -> Unit = {
        var textState by remember { mutableStateOf(TextFieldValue("")) }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier,
        ) {
            // Input is fed from textState, and the action is the only place that writes textState.
            // The field and the echo line therefore always show the same value.
            Input(
                value = textState,
                action = { textState = it },
                placeholder = "Input: onInput",
                tooltip = "Value change is reporting on every keystroke",
            )
            Spacer(
                modifier = Modifier.height(0.75.unit),
            )
            // ifEmpty swaps an empty string for "n/a". A blank field shows "value: n/a" rather
            // than a bare "value: ".
            val text: CharSequence = textState.text.ifEmpty { "n/a" }
            SecondaryText(
                text = "value: $text",
            )
        }
    }
}
