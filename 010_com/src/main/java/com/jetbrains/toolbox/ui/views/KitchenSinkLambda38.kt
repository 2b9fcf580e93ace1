/*
 * Shows a text Input next to a line that echoes its current value. One remembered TextFieldValue
 * is the only state: Input reads it, and its onInput callback writes it, which recomposes the
 * SecondaryText below. The two are stacked in a Column with a 0.75-unit gap.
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

internal object KitchenSinkLambda38 {
    @Composable
    fun RowScope.invoke() {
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
            // textState changes only when onInput fires; the 400 passed as onInputWithDebounce
            // matches the label's 400 ms.
            Input(
                value = textState,
                label = "Input: onInput after 400 ms",
                onInputWithDebounce = 400,
                onInput = {
                    textState = it
                },
                helpMessage = "Value change is reporting in 400 ms after the last keystroke"
            )
            Spacer(modifier = Modifier.height(0.75.unit))
            // ifEmpty turns "" into "value: n/a", while "abc" gives "value: abc".
            SecondaryText("value: ${textState.text.ifEmpty { "n/a" }}")
        }
    }
}
