/*
 * Builds a lazily created RowScope composable holding a mandatory Input whose error state follows
 * whether its remembered text is empty.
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

internal val ComposableSingletonsKitchenSinkKt61 by
lazy<@Composable RowScope.() -> Unit> {
    {
        // Both isError and the ValidationError visibility read this state, so an empty value,
        // including the initial one, shows the error immediately.
        var inputState by remember {
            mutableStateOf(TextFieldValue(""))
        }
        // alignByBaseline is a RowScope modifier, which is why the lambda takes RowScope as its
        // receiver; it aligns the field with its siblings' text baselines.
        Input(
            inputState,
            modifier = Modifier.alignByBaseline(),
            onChange = { call -> inputState = call },
            labelText = "Input mandatory",
            helperText = "Enter a value",
            isError = inputState.text.isEmpty(),
            extra = {
                ValidationError(
                    visible = inputState.text.isEmpty(),
                    text = "This field is mandatory",
                )
            }
        )
    }
}
