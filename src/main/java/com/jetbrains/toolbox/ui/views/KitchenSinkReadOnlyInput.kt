/*
 * Displays a read-only input in a row with a fixed value that edits cannot change.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

/**
 * Uses readOnly = true, whereas the disabled sample passes enabled = false instead.
 */
val KitchenSinkReadOnlyInput: @Composable RowScope.() -> Unit = {
    Input(
        value = TextFieldValue("Input readonly"),
        onValueChange = {},
        label = "Input readonly",
        placeholder = "Input readonly",
        readOnly = true
    )
}
