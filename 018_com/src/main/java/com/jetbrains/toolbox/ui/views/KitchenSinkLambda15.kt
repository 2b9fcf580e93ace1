/*
 * Shows three small buttons labelled Button in a row: one plain, one disabled and one marked
 * selected. Their onClick handlers are empty, so pressing does nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

internal object KitchenSinkLambda15 {
    val content: @Composable RowScope.() -> Unit = {
        Button("Button", onClick = {}, isSmall = true)
        Button("Button", onClick = {}, enabled = false, isSmall = true)
        Button(
            text = "Button",
            onClick = {},
            isSmall = true,
            isSelected = true
        )
    }
}
