/*
 * Displays an ErrorMessage whose button is the lambda-98 composable from
 * ComposableSingletons$KitchenSinkKt.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ErrorMessage

internal object ComposableSingletonsKitchenSink110 {
  val content: @Composable RowScope.() -> Unit = {
    ErrorMessage(
      button = `ComposableSingletons$KitchenSinkKt`.`lambda-98`
    )
  }
}
