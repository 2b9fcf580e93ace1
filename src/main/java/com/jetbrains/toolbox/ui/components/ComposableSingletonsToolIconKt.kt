package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.layout.Badge

internal object `ComposableSingletons$ToolIconKt` {
  /**
   * Each badge takes its size as a Dp argument, so one lambda covers every icon size.
   */
  internal val `lambda-1`: @Composable (Dp) -> Unit = { Badge.Active(it) }

  internal val `lambda-2`: @Composable (Dp) -> Unit = { Badge.Error(it) }

  internal val `lambda-3`: @Composable (Dp) -> Unit = { Badge.Progress(it) }
}
