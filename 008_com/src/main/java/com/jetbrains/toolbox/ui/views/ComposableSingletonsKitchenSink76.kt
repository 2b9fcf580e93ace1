/*
 * Holds one row-scoped composable slot that shows an ErrorMessage whose content is the lambda_77
 * slot of ComposableSingletonsKitchenSink.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.components.ErrorMessage

internal object ComposableSingletonsKitchenSink76 {
  @JvmField
  public var lambda_78: @Composable RowScope.() -> Unit = {
    ErrorMessage(
      messageContent = ComposableSingletonsKitchenSink.lambda_77,
    )
  }
}
