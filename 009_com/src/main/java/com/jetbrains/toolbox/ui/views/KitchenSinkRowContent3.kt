/*
 * Shows a bold, outlined button with a fixed label; its click handler is empty, so pressing it has
 * no effect.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.Button

object KitchenSinkRowContent3 {
    @Composable
    fun RowScope.Content() {
        Button(
            text = "Button danger text",
            onButtonClick = {},
            isBold = true,
            isOutline = true
        )
    }
}
