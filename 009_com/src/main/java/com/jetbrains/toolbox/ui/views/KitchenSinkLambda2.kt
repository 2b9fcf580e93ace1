/*
 * Draws one non-transparent, disabled button whose click handler does nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

object KitchenSinkLambda2 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    Button(text = "Button text disabled",
        onClick = {},
        isTransparent = false,
        isEnabled = false)
  }
}
