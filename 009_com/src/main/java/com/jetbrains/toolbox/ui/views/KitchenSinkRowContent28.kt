/*
 * Shows a read-only input with fixed text; the empty change handler means edits cannot alter the
 * displayed value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.Input

object KitchenSinkRowContent28 {
    @Composable
    fun RowScope.Content() {
        Input(
            text = "Input readonly",
            onValueChange = { },
            label = "Input readonly",
            placeholder = "Input readonly",
            isReadonly = true
        )
    }
}
