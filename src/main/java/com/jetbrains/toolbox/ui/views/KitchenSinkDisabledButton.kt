/*
 * Draws a primary button with enabled set to false and an empty click handler, to show the
 * disabled primary style.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

@Composable
fun RowScope.KitchenSinkDisabledButton() {
    Button(
        "Button text disabled",
        onClick = {},
        enabled = false,
        primary = true
    )
}
