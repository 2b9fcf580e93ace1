/*
 * Shows a single button drawn in its dangerous style whose click does nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

object ComposableSingletonsKitchenSink56 {
  @JvmField
  val dangerButton: @Composable RowScope.() -> Unit =
      {
        Button(
          onClick = {},
          text = "Button default danger",
          isDangerous = true,
        )
      }
}
