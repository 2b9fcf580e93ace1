/*
 * Displays a disabled input in a row with a fixed value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

/**
 * Edits are ignored because onValueChange is empty and the value is rebuilt as the same constant
 * on every recomposition.
 */
val KitchenSinkDisabledInput: @Composable RowScope.() -> Unit = {
    Input(
        value = TextFieldValue("Input disabled"),
        onValueChange = {},
        label = "Input disabled",
        placeholder = "Input disabled",
        enabled = false
    )
}
