/*
 * Keeps one shared composable lambda that draws nothing, for slots that need no content.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable

object `ComposableSingletons$CardMenuKt` {
  // Empty content slot
  @get:JvmName("getLambda\$_1917862051\$toolbox_ui_common")
  internal val emptyContent: @Composable () -> Unit = {
  }
}
