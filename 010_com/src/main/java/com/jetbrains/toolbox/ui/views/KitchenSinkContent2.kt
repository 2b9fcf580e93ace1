/*
 * Shows one primary button whose click handler does nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

object KitchenSinkContent2 {
    @Composable fun RowScope.invoke() {
        Button(value = "Button text", onClick = {}, primary = true)
    }
}
