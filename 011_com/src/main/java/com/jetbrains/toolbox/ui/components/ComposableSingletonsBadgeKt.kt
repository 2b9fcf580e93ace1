package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n

/**
 * These lambdas take no arguments and keep no state, so one shared instance serves every caller.
 */
internal object `ComposableSingletons$BadgeKt` {
  /**
   * The label is looked up through LocalI18n at composition time rather than stored as a fixed
   * string.
   */
  internal val `lambda-1`: @Composable () -> Unit = { BadgeText(LocalI18n.current.tr("New")) }
}
