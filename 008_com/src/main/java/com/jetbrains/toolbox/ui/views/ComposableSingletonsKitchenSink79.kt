/*
 * Holds one row-scoped composable that wraps the lambda_79 slot of ComposableSingletonsKitchenSink
 * as the content of an ErrorMessage.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.components.ErrorMessage

internal object ComposableSingletonsKitchenSink79 {
  @JvmField
  public var lambda_80: @Composable RowScope.() -> Unit = {
    ErrorMessage(
      messageContent = ComposableSingletonsKitchenSink.lambda_79,
    )
  }
}
