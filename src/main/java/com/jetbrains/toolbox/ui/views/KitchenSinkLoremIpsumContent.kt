/*
 * Exposes a composable slot that renders the LoremIpsum component with the argument 1.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.components.LoremIpsum

internal object KitchenSinkLoremIpsumContent {
  @JvmField
  public var loremIpsumContent: @Composable () -> Unit = {
    LoremIpsum(1)
  }
}
