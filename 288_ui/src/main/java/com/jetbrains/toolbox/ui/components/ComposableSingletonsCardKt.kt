/*
 * Keeps one shared composable lambda that calls SplitCardActionLayout with no arguments.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable

object `ComposableSingletons$CardKt` {
  @get:JvmName("getLambda\$1919912891\$toolbox_ui_common")
  internal val lambda1919912891: @Composable () -> Unit = {
    SplitCardActionLayout()
  }
}
