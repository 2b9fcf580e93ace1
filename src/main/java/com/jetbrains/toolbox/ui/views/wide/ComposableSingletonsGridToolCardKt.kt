/*
 * Holds one composable ColumnScope lambda that draws nothing, kept as a single object-level
 * instance.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$GridToolCardKt` {
  // Empty column content.
  internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {
  }
}
