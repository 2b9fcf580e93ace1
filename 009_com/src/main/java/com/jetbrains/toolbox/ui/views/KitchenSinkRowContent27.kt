/*
 * Shows a disabled input with fixed text; the change handler ignores edits, so the displayed value
 * never changes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.Input

object KitchenSinkRowContent27 {
    @Composable
    fun RowScope.Content() {
        Input(
            text = "Input disabled",
            onValueChange = { },
            label = "Input disabled",
            placeholder = "Input disabled",
            isEnabled = false
        )
    }
}
