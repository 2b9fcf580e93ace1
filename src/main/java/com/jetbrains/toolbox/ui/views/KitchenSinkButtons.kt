/*
 * Emits three identical buttons with no-op click handlers into the caller's row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

internal object KitchenSinkButtons {
    @Composable
    operator fun RowScope.invoke() {
        // Spacing comes from the caller.
        Button(text = "Button", onClick = {})
        Button(text = "Button", onClick = {})
        Button(text = "Button", onClick = {})
    }
}
