package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable

/**
 * A button in a section header: its content, whether it can be clicked, and what a click does.
 */
internal class WidgetSectionHeaderAction(
  val enabled: Boolean,
  val onClick: () -> Unit,
  val content: @Composable () -> Unit,
)
