/*
 * Shows one default Button whose onClick lambda is empty, so pressing it runs no code.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

internal object KitchenSinkLambda4 {
    @Composable
    fun RowScope.invoke() {
        Button(
            text = "Button default",
            onClick = {
                
            }
        )
    }
}
