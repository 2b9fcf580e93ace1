/*
 * Shows a text input with debouncing, where the value reported by Input is echoed beneath it. A
 * remembered TextFieldValue drives the field, and Input's action writes each reported value back.
 * That write recomposes the "value:" line under a small spacer.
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

internal object `ComposableSingletons$KitchenSinkKt$59` {
    // Input sample that reports the value 400 ms after the last keystroke
    val content: @Composable RowScope.() -> Unit = {
        var textState by remember { mutableStateOf(TextFieldValue("")) }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier,
        ) {
            // debouncePeriod is 400L, matching the 400 ms named in the placeholder and tooltip.
            // The action is the only writer of textState, so the echo line moves only when Input
            // reports a value.
            Input(
                value = textState,
                debouncePeriod = 400L,
                action = { textState = it },
                placeholder = "Input: onInput after 400 ms",
                tooltip = "Value change is reporting in 400 ms after the last keystroke",
            )
            Spacer(
                modifier = Modifier.height(0.75.unit),
            )
            // Empty text falls back to "n/a". For example, typing "ab" and then deleting both
            // characters shows "value: n/a" once the empty value is reported.
            val text: CharSequence = textState.text.ifEmpty { "n/a" }
            SecondaryText(
                text = "value: $text",
            )
        }
    }
}
