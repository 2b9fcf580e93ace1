/*
 * Builds a lazily created RowScope composable that shows a read-only Input with fixed text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

internal val ComposableSingletonsKitchenSinkKt63 by
lazy<@Composable RowScope.() -> Unit> {
    {
        // No state backs the value and onChange is empty, so the text stays "Input readonly" even
        // if the field reports a change.
        Input(
            value = TextFieldValue("Input readonly"),
            onChange = {
            },
            readonly = true,
            labelText = "Input readonly",
            helperText = "Input readonly"
        )
    }
}
