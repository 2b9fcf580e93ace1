/*
 * Builds a lazily created RowScope composable that shows a disabled Input with fixed text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

internal val ComposableSingletonsKitchenSinkKt62 by
lazy<@Composable RowScope.() -> Unit> {
    {
        // The value is a constant and onChange ignores every edit, so the shown text never
        // changes.
        Input(
            value = TextFieldValue("Input disabled"),
            onChange = {
            },
            enabled = false,
            labelText = "Input disabled",
            helperText = "Input disabled"
        )
    }
}
