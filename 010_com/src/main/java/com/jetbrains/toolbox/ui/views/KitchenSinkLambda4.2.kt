/*
 * Shows a button in a row that is styled as danger and text-only.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

/**
 * Its onClick is empty, so clicking does nothing.
 */
val KitchenSinkLambda4: @Composable RowScope.() -> Unit = {
    Button(
        text = "Button danger text",
        onClick = {},
        danger = true,
        textOnly = true
    )
}
