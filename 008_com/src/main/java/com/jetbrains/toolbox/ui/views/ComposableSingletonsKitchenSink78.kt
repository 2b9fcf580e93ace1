/*
 * Provides a row-scoped composable showing a Button marked as danger and disabled, with a click
 * handler that does nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.Button

internal object ComposableSingletonsKitchenSink78 {
  @JvmField
  public var lambda_8: @Composable RowScope.() -> Unit = {
    Button(
      text = "Button default danger disabled",
      onClick = {},
      isDanger = true,
      isEnabled = false,
    )
  }
}
