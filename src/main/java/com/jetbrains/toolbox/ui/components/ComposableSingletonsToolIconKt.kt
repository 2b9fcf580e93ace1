/*
 * Holds three badge lambdas (active, error and progress), each passing its Dp argument straight to
 * the matching Badge composable.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.layout.Badge

internal object `ComposableSingletons$ToolIconKt` {
  internal val activeBadge: @Composable (Dp) -> Unit = { Badge.Active(it) }

  internal val errorBadge: @Composable (Dp) -> Unit = { Badge.Error(it) }

  internal val progressBadge: @Composable (Dp) -> Unit = { Badge.Progress(it) }
}
