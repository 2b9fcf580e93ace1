/*
 * Provides a row-scoped composable showing a disabled LinkButton whose click handler does nothing,
 * as a sample of that state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.LinkButton

internal object ComposableSingletonsKitchenSink8 {
  @JvmField
  public var lambda_16: @Composable RowScope.() -> Unit = {
    LinkButton(
      text = "Link button disabled",
      onClick = {},
      isEnabled = false,
    )
  }
}
